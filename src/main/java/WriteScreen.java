/*
 * Builds a form for sending the user's location by e-mail, with the body prefilled from Location's
 * city, street and coordinates. The login, password, SMTP host, recipient and subject are restored
 * from the "mail" record on opening, and save writes them back in the same newline-separated
 * order; the body is never stored.
 */
import com.gui.GUICommand;
import com.gui.GUIForm;
import com.gui.GUITextField;

import javax.microedition.lcdui.TextField;

public class WriteScreen extends GUIForm{
	String url = "";
    public GUITextField 
        recipient = new GUITextField("Кому:","@mail.ru",128,TextField.EMAILADDR)
    	,subject = new GUITextField("Тема:","Мое местоположение",512,TextField.ANY)
        ,body = new GUITextField("Текст:", "Я нахожусь в районе "+Location.city+","+Location.street+",координаты: "+Location.getLatitude()+","+Location.getLongitude()
        		, 8192, TextField.ANY) 
    	,address = new GUITextField("Логин:","@mail.ru",128,TextField.EMAILADDR)
    	,pop3Pass = new GUITextField("Пароль:","",128,TextField.PASSWORD)
        ,smtpHost = new GUITextField("SMTP Хост:", "smtp.mail.ru:2525", 128, TextField.ANY); 
    public static GUICommand 
    OK = new GUICommand("Отправить", GUICommand.LEFT_SOFT)
    ,CANCEL = new GUICommand("Назад", GUICommand.RIGHT_SOFT);

    public WriteScreen() {
        super("Отправить E-mail");              
        append(address);
        append(pop3Pass);
        append(smtpHost);
        append(recipient);
        append(subject);
        append(body);  
        // The record is split on newlines and read by position, so it must hold at least five
        // parts, and a newline typed into any saved field shifts every later value.
        if(Location.availableRecord("mail")){
        	String[] text = Location.splitString(Location.getRecord("mail"),"\n");
        	address.setString(text[0]);
        	pop3Pass.setString(text[1]);
        	smtpHost.setString(text[2]);
        	recipient.setString(text[3]);
        	subject.setString(text[4]);
        }
        addCommand(OK);
        addCommand(CANCEL);        
    }
    /**
     * Any failure to store the record is ignored, so the form keeps working but the values are not
     * restored next time.
     */
    public void save(){
        try {        	
        		   Location.setRecord("mail",
        				   address.getString()+"\n"+pop3Pass.getString()+"\n"+smtpHost.getString()
        				   +"\n"+recipient.getString()+"\n"+subject.getString()
        		   );
        	}catch (Exception re) {
        	}     	
    }
    /**
     * Login, password and host are kept, so only the per-message fields are reset.
     */
    public void clear(){
    	recipient.setString("");
    	subject.setString("");
    	body.setString("");
    	
    }
    public String getRecipient() {
        return recipient.getString();
    } 
    public String getAddress(){
        return address.getString();
    }
    public String getSubject() {
        return subject.getString();
    }    
    public String getBody() {
        return body.getString();
    } 
    
}
