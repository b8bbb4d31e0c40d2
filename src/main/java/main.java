import com.gui.DeviceScreen;
import com.gui.GUIAlert;
import com.gui.GUIChoice;
import com.gui.GUIChoiceGroup;
import com.gui.GUICommand;
import com.gui.GUICommandListener;
import com.gui.GUIForm;
import com.gui.GUIGauge;
import com.gui.GUIGraphics;
import com.gui.GUIList;
import com.gui.GUIManager;
import com.gui.GUITextField;
import com.gui.PleaseWait;
import com.gui.Theme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that owns all screens, commands and settings. It is also reachable through the static
 * m.
 */
public class main extends MIDlet implements GUICommandListener {
	//Create our FileConnector variable
	public fs.File fc = fs.Manager.create();
	//иконки
	public Image izoomIn, izoomOut, itext, imap, iback, ibankomats, icurrensy, iexit, ifavorites,
			iinfo, isearch, isettings, isound, ivibro, itraffic, iweather, iconsole, idestinetion,
			icoder, idistance, ifm, itheme, iimage, idel, iminimize, ired, iblue, igreen, isms;
	Thread thread;
	//переменные списков
	public GUIList uiltheme, list, placeList, tlist;
	public GUICommand delete, exit, addres, geocode, back, send, back2, theme, console,
			traffic, sett, calculate, direct, dist, weath, curr, dir, myPlaces,
			showStep, showInfo, places, getPlaces, showw, haveToWalk, panorama,
			bank, star, pound, zero, zoomIn, zoomOut, up, down, left, right, file, map, minimize;
	//переменные для граф объектов для main фрейма (координаты, направления)
	public GUITextField cachePath, zoom, radius, name, geoIn;
	public GUIChoiceGroup options;
	//переменные для фреймов для небольших сообщений
	public GUIAlert alert;
	//форма для вывода координат
	public GUIForm form, geo, weather, currensy, error,
			settings, distance, step, inf, place, alertF;
	//переменные для расчета расстояния
	public GUITextField start, destination, addr;
	public GUIChoiceGroup mapMode, destList;
	//ссылка на экземпляр мидлета
	public static main m;
	//переменная рекорда
	public RecordStore recordstore;
	//конкретный экземпляр класса Service
	public Service service = new Service();
	public DeviceScreen screen2;// Основной фрейм
	public double way;// Длина маршрута
	public long time;// Время
	public int current;
	public GMaps gmaps; //Canvas for displaying map
	public GoogleVoice gv; // переменная для классв, который передает голосовые сообщения
	// переменная, чтобы следить за времнем
	public Calendar calendar;
	public boolean finished;
	//переменные, для выбора: ночной режим, дневной режим и авто-режим
	public boolean night, day, flag, flag2 = false;
	//фон интерфейса
	public Fon f;
	//переменная для тем
	public int themeId;
	//полоса загрузки
	public GUIGauge gauge;
	//переменная вектора направлений, для переключения между направлениями
	public Vector directionVector;
	//класс питрисовки погоды
	public Weath weathe = null;
	//иконки, нужные для вывода на форму
	public Image google, alter;
	//вектор точек
	public Vector vp;
	public Bankomats bnk;
	//режим отображения
	public int md = 0;
	public long sleep = 0;
	public fm fileman;//обрабытывает и показывает файлы
	public String outstring;// string, который выводит данные в ошибку
	//лог использования памяти и версия приложения
	public String memoryLog = "", version = "";
	//lat и lon хранят координаты (широту и долготу соответственно)
	public double lat = 0, lon = 0;
	// переменная, которая показывает есть ли переменная с погодой или нет
	public boolean ifw = false;
	//хранилище ключей
	Hashtable table = new Hashtable();
	// последняя команда и экран, на котором она вызвана
	public GUICommand lastCommand;
	public DeviceScreen lastScreen;
	
	public main() {
		//получаем название и нормерпосборки
		try {
			version = this.getAppProperty("MIDlet-Name");
			String j2m = this.getAppProperty("MIDlet-1").trim();
			// The first MIDlet entry must begin with the suite name, otherwise the application
			// quits. A non-numeric MIDlet-Version such as "1.2.3" makes parseDouble throw, which
			// also quits.
			if (!j2m.startsWith(version)) this.notifyDestroyed();
			//получ. версию
			double verd = Double.parseDouble(this.getAppProperty("MIDlet-Version").trim());
			// The result looks like "Name 1.5". This string is the first field of the saved
			// settings and is checked in viewRecord.
			version = version + " " + verd;
		} catch (Throwable t) {
			this.notifyDestroyed();
		}
		way = 0;
		//время поток. состояния
		time = System.currentTimeMillis();
		current = 0;
		finished = false;
		flag = true;
		night = false;
		day = false;
		themeId = 1;//тема по умолчанию
		/*
		ТЕМЫ :  BLACK_THEME, BLUE_THEME, GRAY_THEME, 
		*  NIGHT_THEME, PHONE_THEME, USER_THEME;
		*/
		//используем для передчи статич переменной m
		m = this;
		//загрузка иконок, если нет - пропускаем
		try {
			imap=Image.createImage("/res/left_map.png");
		} catch (Throwable t) {
		}
		try {
			itext=Image.createImage("/res/left_text.png");
		} catch (Throwable t) {
		}
		try {
			izoomIn=Image.createImage("/res/left_zoomIn.png");
		} catch (Throwable t) {
		}
		try {
			izoomOut=Image.createImage("/res/left_zoomOut.png");
		} catch (Throwable t) {
		}
		try {
			iback=Image.createImage("/res/back.png");
		} catch (Throwable t) {
		}
		try {
			itheme=Image.createImage("/res/theme.png");
		} catch (Throwable t) {
		}
		
		try {
			ibankomats=Image.createImage("/res/bankomats.png");
		} catch (Throwable t) {
		}
		try {
			iconsole=Image.createImage("/res/consol.png");
		} catch (Throwable t) {
		}
		try {
			icurrensy=Image.createImage("/res/currensy.png");
		} catch (Throwable t) {
		}
		try {
			iexit=Image.createImage("/res/exit.png");
		} catch (Throwable t) {
		}
		try {
			ifavorites=Image.createImage("/res/favorites.png");
		} catch (Throwable t) {
		}
		try {
			iinfo=Image.createImage("/res/info.png");
		} catch (Throwable t) {
		}
		try {
			isearch=Image.createImage("/res/search.png");
		} catch (Throwable t) {
		}
		try {
			isettings=Image.createImage("/res/settings.png");
		} catch (Throwable t) {
		}
		try {
			isound=Image.createImage("/res/sound.png");
		} catch (Throwable t) {
		}
		try {
			ivibro=Image.createImage("/res/vibro.png");
		} catch (Throwable t) {
		}
		try {
			itraffic=Image.createImage("/res/traffic.png");
		} catch (Throwable t) {
		}
		try {
			iweather=Image.createImage("/res/weather.png");
		} catch (Throwable t) {
		}
		try {
			icoder=Image.createImage("/res/coder.png");
		} catch (Throwable t) {
		}
		try {
			idistance=Image.createImage("/res/distance.png");
		} catch (Throwable t) {
		}
		try {
			idestinetion=Image.createImage("/res/destinetion.png");
		} catch (Throwable t) {
		}
		try {
			ifm=Image.createImage("/res/fm.png");
		} catch (Throwable t) {
		}
		
		try {
			iimage=Image.createImage("/res/image.png");
		} catch (Throwable t) {
		}
		try {
			idel=Image.createImage("/res/delete.png");
		} catch (Throwable t) {
		}
		try {
			isms=Image.createImage("/res/sms.png");
		} catch (Throwable t) {
		}
		try {
			iminimize=Image.createImage("/res/minimize.png");
		} catch (Throwable t) {
		}
		try {
			ired=Image.createImage("/led/ledred.png");
		} catch (Throwable t) {
		}
		try {
			iblue=Image.createImage("/led/ledblue.png");
		} catch (Throwable t) {
		}
		
		try {
			igreen=Image.createImage("/led/ledgreen.png");
		} catch (Throwable t) {
		}
	}
	//метод запуска поток. процессов
	public void startApp() {
		// Если приложение уже запущено, дальше не переходим
		if (finished) {
			return;
		}
		
		try {
			//переменная вызова процесса времени
			calendar = Calendar.getInstance();
			//загрузка и инициализация GUI
			GUIManager.init(this);
			//данный класс (PleaseWait)отображает окошко с фразой "Please wait" или свое изображение с непрогрузом
			//если есть еще какие-то затружки
			if (GUIManager.wait == null) {
				// Created once and reused if a wait screen already exists.
				GUIManager.wait = new PleaseWait();
			}
			//ставим тему
			GUIManager.setTheme(Theme.BLUE_THEME);
			//поддержка клавиш телефона 0-9 *#-
			GUIManager.setDuplicationOfKeysOfNavigation(true);
			// консоль, выводит сюда все неожиданные ошибки.
			error = new GUIForm("Консоль");
			// устанавливаем коонсоль
			error.setTitle("Консоль", iconsole);
			GUIManager.show(error);
			//полоса, показывающая загрузку
			gauge = new GUIGauge("Запуск приложения...",false,10,0);
			gauge.showPercent(true);
			error.append(gauge);
			gauge.setValue(1);
			//Голавное меню - init
			map = new GUICommand("Карта", imap, GUICommand.LEFT_SOFT);
			minimize = new GUICommand("Свернуть", iminimize, GUICommand.RIGHT_SOFT);
			star = new GUICommand("Текст", itext, GUICommand.LEFT_SOFT);
			zoomIn = new GUICommand("Увеличить", izoomIn, GUICommand.LEFT_SOFT);
			zoomOut = new GUICommand("Уменьшить", izoomOut, GUICommand.LEFT_SOFT);
			up = new GUICommand("up", GUICommand.KEY_NUM2);
		    down = new GUICommand("down", GUICommand.KEY_NUM8);
		    left = new GUICommand("left", GUICommand.KEY_NUM4);
		    right = new GUICommand("right", GUICommand.KEY_NUM6);
			pound = new GUICommand("Карта", imap, GUICommand.LEFT_SOFT);
			zero = new GUICommand("Текст+Карта", imap, GUICommand.LEFT_SOFT);
			back = new GUICommand("Назад", iback, GUICommand.LEFT_SOFT);
			back2 = new GUICommand("Назад", iback, GUICommand.LEFT_SOFT);
			showStep = new GUICommand("Подробно", iinfo, GUICommand.LEFT_SOFT);
			showw = new GUICommand("Прогноз", iweather, GUICommand.LEFT_SOFT);
			send = new GUICommand("Сообщение", isms, GUICommand.RIGHT_SOFT);
			showInfo = new GUICommand("Информация", iinfo, GUICommand.RIGHT_SOFT);
			addres = new GUICommand("Геокодер", icoder, GUICommand.RIGHT_SOFT);
			places = new GUICommand("Поиск", isearch, GUICommand.RIGHT_SOFT);
			file = new GUICommand("Выбрать папку", ifm, GUICommand.RIGHT_SOFT);
			traffic = new GUICommand("Трафик", itraffic, GUICommand.RIGHT_SOFT);
			theme = new GUICommand("Темы", itheme, GUICommand.RIGHT_SOFT);
			sett = new GUICommand("Настройки", isettings, GUICommand.RIGHT_SOFT);
			console = new GUICommand("Консоль", iconsole, GUICommand.RIGHT_SOFT);
			exit = new GUICommand("Выход", iexit, GUICommand.RIGHT_SOFT);
			dist = new GUICommand("Расстояние", idistance, GUICommand.RIGHT_SOFT);
			myPlaces = new GUICommand("Мои места", ifavorites, GUICommand.RIGHT_SOFT);
			weath = new GUICommand("Погода", iweather, GUICommand.RIGHT_SOFT);
			curr = new GUICommand("Курс валют", icurrensy, GUICommand.RIGHT_SOFT);
			dir = new GUICommand("Маршрут", idestinetion, GUICommand.RIGHT_SOFT);
			haveToWalk = new GUICommand("Маршрут", idestinetion, GUICommand.LEFT_SOFT);
			bank = new GUICommand("Банкоматы", ibankomats, GUICommand.RIGHT_SOFT);
			calculate = new GUICommand("Расчитать", idistance, GUICommand.LEFT_SOFT);
			direct = new GUICommand("Проложить", idestinetion, GUICommand.LEFT_SOFT);
			gauge.setValue(2);
		} catch (Throwable t) {
			error.append(" \n"+"create command:"+t.toString());
		}
		try {
			//информация по местоположению, которая будет отображаться в шапке программы
			addr = new GUITextField("Ваше местоположение:\"", "", 500, TextField.ANY);
			//список тем
			String[] themes = {"PHONE_THEME", "BLUE_THEME", "GRAY_THEME",
					"NIGHT_THEME", "BLACK_THEME", "USER_THEME"};
			uiltheme = new GUIList("Темы", GUIChoice.IMPLICIT, themes, null);
			uiltheme.setGUICommandListener(this);
			//список типов карт
			mapMode = new GUIChoiceGroup("Тип карт", GUIChoice.POPUP, new String[]{
					"Google hybrid",
					"Google roadmap",
					"Google satellite",
					"Google mobile",
					"Google terrain",
					"Ya.Карты (Схема)",
					"Ya.Карты",
					"Ya.Карты (НК)",
					"Ya.Карты+Пробки",
					"Ya.Карты (НК)+Пробки",
					"НароднаяКарта (Схема)",
					"НароднаяКарта",
					"НароднаяКарта (НК)",
					"НароднаяКарта+Пробки",
					"НароднаяКарта (НК)+Пробки",
					"Ya.Спутник",
					"Ya.Гибрид",
					"Ya.Гибрид (НК)",
					"Ya.Гибрид+Пробки",
					"Ya.Гибрид (НК)+Пробки",
					"OpenStreatMap",
					"NokiaOviMaps",
					"NokiaOviMaps satellite",
					"NokiaOviMaps map",
					"NokiaOviMaps hybrid",
					"Yahoo.Maps",
					"Карты MapNav",
			}, null);
			//оформляем в форму настройки
			settings = new GUIForm("Настройки");
			settings.setTitle("Настройки", isettings);
			//параметры для выбора масштаба
			zoom = new GUITextField("Масштаб", "15", 2, TextField.NUMERIC);
			// Flag indices are used across the class: 0 sound, 1 vibro, 2 interface++, 4 3D map, 5
			// Bluetooth GPS, 6 text outline. Reordering items changes event, updateMap, these
			// settings and the meaning of saved records.
			options = new GUIChoiceGroup("", GUIChoice.MULTIPLE, new String[]{
					"Звук",
					"Bибро",
					"Интерфейс++",
					"Автозапуск",
					"3D вид карты",
					"Bluetooth GPS",
					"Обводка текста",
					}, null);
			gauge.setValue(4);
			// This path is only filled in when no settings are saved yet. Otherwise it starts
			// empty and viewRecord restores the saved one.
			String path = "";
			//если сохранённых настроек ещё нет
			try {
				if (!service.availableRecord()) {
					//перезаписываем путь
					path = path + System.getProperty("com.siemens.mp.systemfolder.pictures");
					if (path.equals("null")) {
						path = System.getProperty("fileconn.dir.photos");//ищем директорию фоток
					}
					if (!path.equals("null")) {
						if (!path.endsWith("/")){
							path += "/";
						}
						if (path.startsWith("file:///")){
							path =  path.substring("file:///".length(), path.length());
						}
						
						//Open the directory specified by the directory variable and check if it exists
			            fc.open(path, Connector.READ_WRITE);
			            // If the photo folder does not exist, the cache path stays empty and no
			            // folders are created.
			            if(fc.exists()){
			            	path += "maps/";
			            } else {
			            	path = "";
			            }
			            fc.close(); 
			           
			            if (!path.equals("")){
				            //create directory for maps
							fc.open(path, Connector.READ_WRITE);
				            if(!fc.exists()){
				            	fc.mkdir();
				            }
				            fc.close();
				            fc.open(path+"img/", Connector.READ_WRITE);
				            if(!fc.exists()){
				            	fc.mkdir();
				            }
				            fc.close();
				            
				            fc.open(path+"snd/", Connector.READ_WRITE);
				            if(!fc.exists()){
				            	fc.mkdir();
				            }
				            fc.close();
			            }
					}
				}
			} catch (java.lang.Exception e) {
				//если не получилось создать папку
				error.append(" \n"+"io exception:"+e.toString());
			}
			//содержит путь для записи и удаления файлов
			cachePath = new GUITextField("Путь для кеша:\"", path, 100,
					TextField.ANY);
			//***заполнение формы
			//главное и мелкие меню, их настройка (звук, вибро и т.д.)
			settings.append(zoom);
			settings.append(options);
			settings.append(mapMode);
			settings.append("*Примечание: Сокращеним \"(НК)\" обозначен слой с географическими названиями от пользователей Яндекс.НароднойКарты");
			//путь для записи + адрес местоположения
			settings.append(cachePath);
			settings.append(addr);
			//*** записываем все кнопки
			settings.addCommand(theme);
			settings.addCommand(file);
			settings.addCommand(back);
			settings.setGUICommandListener(this);
			gauge.setValue(6);
			//загружаем сохранённые настройки
			service.viewRecord();
			//применяем флаги настроек
			boolean flags[] = options.getSelectedFlags();
			GUIGraphics.setFullMode(flags[2]);
			GUIGraphics.border=flags[6];
			Location.bluegps = flags[5];
			gauge.setValue(7);
		} catch (Throwable t) {
			error.append(t.toString() + "\n");
		}
		try {
			//получаем данные о местоположении
			Location.getData();
			// Uses the cache path restored by viewRecord.
			Location.setFileConnection(cachePath.getString());
		} catch (Throwable e) {
			error.append(" \n"+"thread started:"+e.toString());
		}
		//добавляем клавишу назад в консоль
		try {
			error.addCommand(back);
			error.setGUICommandListener(this);
			alertF = new GUIForm("");
			alertF.addCommand(back2);
			alertF.setGUICommandListener(this);
			gauge.setValue(9);
		} catch (Throwable t) {
			error.append(" \n"+"added command:"+t.toString());
		}
		gauge.setValue(10);
		//Формирование главной main формы
		try {
			form = new GUIForm("Местоположение");
			form.setTitle("Местоположение", imap);
			//zoomin
			form.addCommand(zoomIn);
			//zoomout
			form.addCommand(zoomOut);
			//меняем формат окна
			form.addCommand(star);
			//отображает карты
			form.addCommand(pound);
			//карта и текст сразу
			form.addCommand(zero);
			//движение карты вверх
			form.addCommand(up);
			//движение вниз
			form.addCommand(down);
			//влево
			form.addCommand(left);
			//вправо
			form.addCommand(right);
			//Добавление остальных команд
			addCommands(form);
			form.setGUICommandListener(this);
			//заполнение фрейма
			form.append("Сота:" + Location.lac + " \n");
			form.append("БС:" + Location.cid + " \n");
			form.append("Оператор:" + Location.mnc + " \n");
			form.append("Страна:" + Location.mcc + " \n");
		} catch (Throwable t) {
			error.append(" \n"+"main form:"+t.toString());
		}
		//main - форма становится главной :-D
		GUIManager.show(form, GUIManager.NEXT);
		screen2 = form;
		error.append("init OK \n");
		new StartThread().start();
	}
	//метод вызова опрределенных функций по заданному событию
	public void event() {
		boolean flags[] = options.getSelectedFlags();
		//вызываем вибро, если включено
		if (flags[1]) {
			// Builds the pattern "100v500p100v200p100v".
			GUIManager.vibrate("100v"+500+"p"+100+"v"+200+"p"+"100v");
		}
		//если звуки разрешены, то воспроизводим их
		if (flags[0]) {
			//озвучиваем местоположение
			if (gv == null) {
				// Created on first use, then reused.
				gv = new GoogleVoice();
			}
			gv.add("Ваше местоположение");
			gv.add(Location.getArea() + "");
			gv.add(Location.getCity() + "");
			gv.add(Location.getStreet());
			gv.play();
		}
	}
	//обновляем координаты
	public void update() {
		Thread th = new UpdateThread();
		CellGps.starter(th);
	}
	
	//обновление карты
	public void updateMap() {
		try{
			/*
			 * форматирует координаты из string to double
			 */
			if (!Location.reallyNull(Location.lat)){
				// Coordinates keep their previous values when Location reports none.
				lat = Double.parseDouble(Location.lat);
			}
			if(!Location.reallyNull(Location.lon)){
				lon = Double.parseDouble(Location.lon);
			}
			int b=0;
			// md 0 and 1 request a map, and other values show a plain background. updatePosition
			// skips the text when md is 1.
			if(md<2){
				error.append(b++ +" \n");
				int callType=0;
				String call = "hybride";
				boolean typeFlags[] = mapMode.getSelectedFlags();
				// If several types are selected, the last one wins. If none are, callType stays 0
				// with title "hybride".
				for (int f=0; f<typeFlags.length; f++) {
					if (typeFlags[f]){
						callType = f;
						call = mapMode.getString(callType);
					}
				}
				error.append(b++ +" \n");
				String format = "jpg";
				
			    //clear old map and display title
				form.setTitle(call+" / "+ Integer.parseInt(zoom.getString()), imap);
				error.append(b++ +" \n");
				//request map
				gmaps = new GMaps(Integer.parseInt(zoom.getString()), callType, format, form.getWidth(), form.getHeight());
				//3D вид карты
				boolean flagset[] = options.getSelectedFlags();
				if(flagset[4]){
					GoogleMapsCanvas.m3g = true;
				} else {
					GoogleMapsCanvas.m3g = false;
				}
				error.append(b++ +" \n");
				form.setBackground(gmaps);
				error.append("end \n");
			} else {
				error.deleteAll();
				//устанавливаем задний фон
				form.setBackground(new Fon(GUIManager.getScreen(new GUIForm(""), false)));
			}
		}catch(Throwable t){
			error.append(" \n"+"method updateMap:"+t.toString());
		}
	
	}
	// Отображение азимута, в нашу формочку
	public String azimut(int a) {
		String az = "";
		// N - СЕВЕР
		if (a >= 0 && a <= 22)
			az = "N";
		if (a > 22 && a <= 67)
			az = "NE";
		if (a > 67 && a <= 112)
			az = "E";
		if (a > 112 && a <= 157)
			az = "SE";
		if (a > 157 && a <= 202)
			az = "S";
		if (a > 202 && a <= 247)
			az = "SW";
		if (a > 247 && a <= 292)
			az = "W";
		if (a > 292 && a <= 337)
			az = "NW";
		if (a > 337 && a <= 360)
			az = "N";
		return az;
	}
	//обновление позиции
	public void updatePosition() {
		try {
			// Получаем координаты
			Location.getCoordinates();
			form.deleteAll();// Удаляем пред. значение
			if (md != 1) {
				form.append("Метод: " + Location.method() + " \n");
				if (Location.bluegps) {
					form.append("Спутники: " + Location.gps.gps.getSatellitesNumber() + "\n");
				}
				if(!Location.reallyNull(Location.lac)){
					//если сигнал "живой отображаем"
					if(!Location.reallyNull(SystemUtil.signal())){
						form.append("Нетмонитор: " + Location.mcc + "/" + Location.mnc + "/" + Location.lac + "/" + Location.cid + "/" + SystemUtil.signal() +" \n");
					}
					//если нет - не отображаем
					else 
						form.append("Нетмонитор: " + Location.mcc + "/" + Location.mnc + "/" + Location.lac + "/" + Location.cid + " \n");
				}
				form.append("Улица: " + Location.getStreet() + " \n");
				form.append("Город: " + Location.getCity() + " \n");
				form.append("Область: " + Location.getArea() + " \n");
				form.append("Страна: " + Location.getCountry() + " \n");
				form.append("Долгота: " + Location.getLongitude() + " \n");
				form.append("Широта: " + Location.getLatitude() + " \n");
				form.append("Высота над у.м.: " + Location.getElevation() + " м \n");
				//отображаем расстояние
				way = Location.distance();
				form.append("Расстояние: " + (int) way + " м \n");
				int az = (int) Location.azimut();// Азимут в градусах
				String s = azimut(az);// Сторона света "s"
				form.append("Азимут: " + az + "\u00b0 (" + s + ") \n");
				//расчитываем скорость
				String spd = "0.0";
				String spdm = "0.0";
				try {
					double speed = Location.speed();
					spd = String.valueOf(new Double(speed));
					// Keeps one digit after the point, e.g. "12.345" becomes "12.3". For NaN there
					// is no '.', indexOf gives -1 and substring(0, 1) leaves "N", which the next
					// check catches.
					spd = spd.substring(0, spd.indexOf('.') + 2);
					//если скорость не число (NaN), считаем её нулевой
					if (spd.startsWith("N")) {
						spd = "0.0";
					}
					// km/h to m/s: 36.0 km/h × 1000 / 3600 = 10.0 m/s.
					speed = ((Double.parseDouble(spd) * 1000) / 3600);
					spdm = String.valueOf(new Double(speed));
					spdm = spdm.substring(0, spdm.indexOf('.') + 2);
				} catch (Throwable t) {
				}
				form.append("Скорость: " + String.valueOf(spd) + " км/ч (" + String.valueOf(spdm) + " м/c) \n");
				String version = 
					System.getProperty("microedition.sensor.version");
				if((version != null)&&
					(version.length() != 0)&&
					(!version.equals("null"))){
					String steps = SensorApi.getSensor(3);
					
					if((steps!=null)&&
						(steps.length()!=0)&&
						(!steps.equals("null"))&&
						(!steps.equals("0"))){
					
						form.append("Сегодня пеших шагов: " + steps + " \n");									
					}
				}
				
				error.append("md!=1.Text \n");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			error.append(" \n"+"method updatePosition:"+t.toString());
		}
	
	}
	//метод, показывающий погоду
	public void updateWeather() {
		try {
			Location.getWeather();
			if (weathe != null) {
				// Stops the drops of the previous Weath instance before it is replaced.
				weathe.flag = false;
			}
			weathe = new Weath();
			weather.setBackground(weathe);
			weather.deleteAll();// Удаляем пред. значение
			weather.append(Location.getPressmax() + "-"
			        + Location.getPressmin() + " " + "мм.рт.ст." + "  \n");
			// Celsius is the integer average, while Fahrenheit uses the unrounded one. For max 5
			// and min 2 that is 3 °C but 3.5 °C converted.
			weather.append((Integer.parseInt(Location.tempmax) + Integer
			        .parseInt(Location.tempmin))
			        / 2
			        + " °С ("
			        + (int) Location.CtoF(((double) (Integer
			                .parseInt(Location.tempmax) + Integer
			                .parseInt(Location.tempmin))) / 2) + " °F)" + " \n");
			// Wind is shown as the average of max and min, like the temperature: the m/s part is
			// the integer average, the km/h part uses the unrounded one: 4-7 m/s gives 5 m/s
			// (19 км/ч).
			weather.append((Integer.parseInt(Location.getWindmax())
			        + Integer.parseInt(Location.getWindmin())) / 2 + " м/с ("
			        + (((Integer.parseInt(Location.getWindmax()) + Integer
			                .parseInt(Location.getWindmin())) * 3600) / 2000)
			        + " км/ч)" + " \n");
			weather.append(Location.getWetmax() + "-"
			        + Location.getWetmin() + " %" + " \n");
		} catch (Throwable t) {
			error.append(" \n"+"method updateWeather:"+t.toString());
		}
	
	}
	
	public void pauseApp() {
		System.gc();
	}
	
	public void destroyApp(boolean unconditional) {
	}
	// показать список мест
	public void showList() {
		try {
			GUIManager.waitStart();
			if (list != null) {
				list.deleteAll();
			}
			// Rebuilt on each call so entries from an earlier list do not remain.
			table.clear();
			table = new Hashtable();
			list = null;
			Location.rl = "";
			Location.setRecord("folder", Location.folder);
			Location.getRecord("folder");
			Location.rl = Location.getRecord("rl");
			// массив строк координат мест
			String ss[] = Location.list();
			// создаем новые переменные
			Coordinates c1 = new Coordinates(Double.parseDouble(Location.lat
			        .trim()), Double.parseDouble(Location.lon.trim()));
			Coordinates c2 = null;
			Hashtable h2 = new Hashtable();
			// создаем массив рассояний
			int[] distances = new int[ss.length];
			// расчитываем расстояние
			for (int i = 0; i < ss.length; i++) {
				try {
					// создаем массив строк, содержащий мессто checkin
					String latLon[] = Location.splitString(ss[i], ",");
					// долгота и широта == double
					double lat1 = Double.parseDouble(latLon[0]);
					double lon1 = Double.parseDouble(latLon[1]);
					c2 = new Coordinates(lat1, lon1);
					// переводим в строку полученное расстояние между двумя точками (c1-c2)(которые могут заменяться)
					String dist = String.valueOf((int) c1.distance(c1, c2));
					// Distance is truncated to whole meters, and the same value is used as the
					// sort key.
					distances[i] = (int) c1.distance(c1, c2);
					// в стринг будет проходить тот массив строк, который возво-
					// ращает метод распознавания строк
					//распознаем и возвращаем полученное
					String fi[] = Location.fullInfo(i);
					//распределяем полученное
					ss[i] = dist + " м " + fi[fi.length - 2];
					try {
						double lt = Double.parseDouble(fi[0].trim());
						lt = Double.parseDouble(fi[1].trim());
						//заполняем в массив
						ss[i] = dist + " м БС: " + fi[fi.length - 2];
					} catch (Throwable t) {
					}
					//сопоставляем расстояние со строками списка
					if (h2.get(dist) == null) h2.put(dist, new Vector());
					((Vector) h2.get(dist)).addElement(ss[i]);
					// по строке списка храним полную информацию о месте
					table.put(ss[i], fi);
				// некорректные записи пропускаем
				} catch (Throwable t) {
				}
			}

			// вызываем метод сортировки массивов
			distances = service.shellSort(distances);
			// заполняем массив строк
			// Sorted distances are mapped back to lines through h2, which holds the lines of each
			// rounded-distance string; skipped entries have none.
			ss = service.inOrder(h2, distances);
			h2.clear();
			// создание полученного списка
			list = new GUIList("Мои места: " + ss.length, GUIChoice.IMPLICIT, ss,
			        null);
			list.setTitle("Мои места: " + ss.length,
			        ifavorites);
			//добавляем кнопки
			list.addCommand(back);
			// A new delete command is created on every call.
			delete = new GUICommand("Удалить", idel, GUICommand.LEFT_SOFT);
			list.addCommand(delete);
			list.setGUICommandListener(this);
			GUIManager.waitEnd();
			GUIManager.show(list, GUIManager.NEXT);
			tlist = list;
			alertF.remmoveCommand(haveToWalk);
			alertF.addCommand(haveToWalk);
		} catch (Throwable t) {
			error.append(t.toString() + " \n");
		}
	
	}
	
	// добавляем некоторые команды
	public void addCommands(GUIForm f) {
		f.addCommand(myPlaces);
		f.addCommand(dir);
		f.addCommand(send);
		f.addCommand(dist);
		f.addCommand(places);
		f.addCommand(weath);
		f.addCommand(addres);
		f.addCommand(bank);
		f.addCommand(curr);
		f.addCommand(showInfo);
		f.addCommand(traffic);
		f.addCommand(sett);
		f.addCommand(console);
		f.addCommand(minimize);
		f.addCommand(exit);
	}
	
	// метод который устанавливает тему "USER_THEME" из ресурса приложения
	public void setTheme(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream is = getClass().getResourceAsStream(s);
			// создаём буфер для хранения байт из потока
			byte[] buffer = new byte[1024];
			// читаем данные из потока
			for (int read = 0;; out.write(buffer, 0, read)) {
				// -1 ends the loop before the write step, so only bytes actually read are copied.
				// A missing resource makes is null, and the failure is logged.
				if ((read = is.read(buffer, 0, buffer.length)) == -1) {
					break;
				}
			}
			is.close();
			byte[] data = out.toByteArray();
			// The skin bytes are decoded with the platform default encoding and passed as theme
			// text.
			s = new String(data);// !! Перезаписываем путь
			GUIManager.setTheme(s);
		} catch (Throwable t) {
			error.append(" \n"+"setTheme:"+t.toString());
		}
	
	}
	//показывает сообщение
	void showAlert(String a[]) {
		alertF.deleteAll();
		alertF.setGUICommandListener(this);
		for (int i = 0; i < a.length; i++) {
			if(a[i].startsWith("http://")){
				alertF.append(Search.getImage(a[i]), Graphics.HCENTER);
			} else {
				alertF.append(a[i] + " \n");
			}
		}
		GUIManager.show(alertF, GUIManager.NEXT);
	}
	
	public void run(Thread th) {
		th.start();
	}
	//обработка команд
	public void commandAction(GUICommand a, DeviceScreen d) {
		// Stored before the handler thread starts. A later command replaces both values.
		lastCommand = a;
		lastScreen = d;
		//обрабатываем команду в отдельном потоке
		run(new CommandThread(this));
	}
	
	//поток периодического обновления
	public class UpdateThread extends Thread {
	
		public void run() {
			try {
				System.gc();// вызов сборщика мусора
				// Logs thread count, then total, used and free memory in KB, then free percent.
				// With 2048 KB total and 512 KB free this gives 25%.
				outstring = Thread.activeCount() + " -T: " + (Runtime.getRuntime().totalMemory() / 1024) +
						" -U: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) + " -F: " +
						(Runtime.getRuntime().freeMemory() / 1024) + " " + "(" + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%)" + " \n";
				memoryLog += outstring;
				error.append(outstring);
			} catch (Throwable t) {
			}
			try {
				// время сейчас: Calendar.getInstance() запоминает момент своего создания
				calendar = Calendar.getInstance();
				/*
				 * Проверяем смену дня и ночи
				 */
				if ((calendar.get(Calendar.HOUR_OF_DAY) > 6 && 
						calendar.get(Calendar.HOUR_OF_DAY) < 18) && !day) {
					day = true;
					night = false;
					updateMap();// Перерисовываем с ночнего на дневное
				}
				if ((calendar.get(Calendar.HOUR_OF_DAY) < 6 || 
						calendar.get(Calendar.HOUR_OF_DAY) > 18) && !night) {
					night = true;
					day = false;
					updateMap();// Перерисовываем с дневного на ночное
				}
				//в полночь
				if (calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
						calendar.get(Calendar.MINUTE) == 0) {
					// Запрос погоды на новый день
					updateWeather();
				}
				if (Location.update()) {
					boolean update = true;
					//без jsr179 или с Bluetooth GPS пропускаем слишком малые смещения
					if (!Location.availableRecord("jsr179") || Location.bluegps) {
						double newLat = Double.parseDouble(Location.lat);
						double newLon = Double.parseDouble(Location.lon);// Позиция - для расчета шага
						// Refresh only when either coordinate moved at least 0.0000991 degrees from
						// the last values parsed in updateMap; a smaller move in both axes is
						// skipped. In latitude this is about 11 m (0.0000991 × 111 km).
						if (Math.abs(lat - newLat) < 0.0000991 && Math.abs(lon - newLon) < 0.0000991) {
							update = false;
						}
					}
					//если позиция изменилась, обновляем
					if(update){
						//update and show possition
						updatePosition();
						//get map from Google
						updateMap();
						//run trigger
						event();
						error.append("updated\n");
					}
				}
				// Called after every cycle, whether or not the position changed.
				Location.done();
			} catch (Throwable t) {
				error.append(" \n"+"method update("+(char)41+(char)58+t.toString());
			}
		}
	}
	
	//внутренний класс, хранящий разные сервисы
	public class Service {
		// проверяем есть рекорд или нет
		public boolean availableRecord() {
			try {
				recordstore = RecordStore
				        .openRecordStore("settings", false);
				recordstore.closeRecordStore();
				return true;
			} catch (Throwable t) {
				return false;
			}
		
		}
		//просмотр записи
		public void viewRecord() {
			try {
				// The byte layout read here must match saveRecord field for field: version UTF,
				// count plus booleans for options, count plus booleans for mapMode, then address,
				// scale and cache path as UTF, and themeId as int.
				recordstore = RecordStore.openRecordStore("settings", false);
				//индекс рекорда
				int id=1;
				// данные
				byte[] data = recordstore.getRecord(id);
				// поток ввода
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
	            DataInputStream dis = new DataInputStream(bis);
				// проверка на версию
				if (!version.equals(dis.readUTF())) {
					// closed first: an open store cannot be deleted
					recordstore.closeRecordStore();
					deleteRecord();
					return;
				}
	            // считываем для управлением (звук, вибро...)
	            int length = dis.readInt();
	            boolean ch[] = new boolean[length];
	            for(int i=0;i<length;i++){
	                ch[i] = dis.readBoolean();
	            }
	            //устанавливаем флаги настроек
	            for(int i=0;i<ch.length;i++){
	                options.setSelectedFlag(i, ch[i]);
	            }
	            length = dis.readInt();
	            boolean ch2[] = new boolean[length];
	            // записываем булевы данные
	            for(int i=0;i<length;i++){
	                ch2[i] = dis.readBoolean();
	            }
	            // восстанавливаем тип карты
	            mapMode.setSelectedFlags(ch2);
	            for(int i=0;i<ch2.length;i++){
	                if(ch2[i]){
	                    mapMode. setSelectedFlag(i, true);
	                }
	            }
	            //местоположение, масштаб и путь для кеша
				addr.setString(dis.readUTF());
				zoom.setString(dis.readUTF());
				cachePath.setString(dis.readUTF());
				themeId = dis.readInt();
				dis.close();
				bis.close();
				// 0–4 are built-in themes, 5 loads the user skin from the /theme.skn resource, and
				// any other value keeps the theme already set.
				switch (themeId) {
					case 0:
						GUIManager.setTheme(Theme.NATIVE_THEME);
						break;
					case 1:
						GUIManager.setTheme(Theme.BLUE_THEME);
						break;
					case 2:
						GUIManager.setTheme(Theme.GRAY_THEME);
						break;
					case 3:
						GUIManager.setTheme(Theme.NIGHT_THEME);
						break;
					case 4:
						GUIManager.setTheme(Theme.BLACK_THEME);
						break;
					case 5:
						setTheme("/theme.skn");
						break;
				}
				// Not reached when the version check returns early.
				recordstore.closeRecordStore();
	       } catch (Throwable t) {
	    	   deleteRecord();
	    	   return;
	       }
	   
		}
		//записываем новые поля
		public void saveRecord() {
			// The store is dropped first so that it holds only one record, the one viewRecord
			// reads as id 1.
			deleteRecord();
			try {
			    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(bos);
				// выбранные чекбоксы для настроек: звук вибро
				dos.writeUTF(version);
				boolean ch[] = options.getSelectedFlags();
				dos.writeInt(ch.length);
				for(int i=0;i<ch.length;i++) 
					dos.writeBoolean((ch[i]));// записываем все
				// запись
				ch = mapMode.getSelectedFlags();
				dos.writeInt(ch.length);
				for(int i=0;i<ch.length;i++) 
					dos.writeBoolean((ch[i]));// записываем все
				// сохранение данных
				dos.writeUTF(addr.getString());
				dos.writeUTF(zoom.getString());
				dos.writeUTF(cachePath.getString());
				dos.writeInt(themeId);// содержание номера темы
				dos.flush();
				dos.close();
				// создаем массив байт, куда будем писать рекорд
				byte[] recordArray = bos.toByteArray();
				recordstore = RecordStore
				.openRecordStore("settings", true);// открываем хранилище
				// openRecordStore with true creates the store, which deleteRecord may have
				// removed.
				recordstore.addRecord(recordArray, 0,
				        recordArray.length);// добавляем новую запись
				recordstore.closeRecordStore();// закрываем поток
			} catch (Throwable t) {
			}
		
		}
		//удалить сохранённые настройки
		public void deleteRecord() {
			// Acts only if a store was opened earlier in this run. The field stays set after
			// closeRecordStore, so a prior open or availableRecord check is enough.
			if (recordstore != null) {
				try {
					RecordStore.deleteRecordStore("settings");
					recordstore = null;
				} catch (Throwable t) {
				}
			}
		
		}
		
		// метод сортировки, принимает массив значений
		public int[] shellSort(int[] values) {
			// Gaps start at half the length and then shrink by 2.2, with 2 forced to 1 so the last
			// pass is always a plain insertion sort. For length 20 the gaps are 10, 4, 1. An empty
			// or single-element array is returned unchanged. Sorting is in place, and the same
			// array is returned.
			int inc = values.length / 2;
			while (inc > 0) {
				for (int i = inc; i < values.length; i++) {
					int temp = values[i];
					int j = i;
					while ((j >= inc) && (values[j - inc] > temp)) {
						values[j] = values[j - inc];
						values[j - inc] = temp;
						j = j - inc;
					}
				}
				if (inc == 2) 
					inc = 1;
				else
					inc = (int) Math.floor(inc / 2.2);
			}
			return values;
		}

		/**
		 * The lines kept by distance string (a Vector of them for each), in the order of the
		 * sorted distances, each line taken once; a distance with no line left gives none.
		 */
		public String[] inOrder(Hashtable lines, int[] sorted) {
			Vector v = new Vector();
			for (int i = 0; i < sorted.length; i++) {
				Vector at = (Vector) lines.get(sorted[i] + "");
				if (at != null && !at.isEmpty()) {
					v.addElement(at.firstElement());
					at.removeElementAt(0);
				}
			}
			String[] out = new String[v.size()];
			v.copyInto(out);
			return out;
		}
	
	}
	
	//первичное обновление данных и запуск основного таймера
	public class StartThread extends Thread {
		public void run() {
			try {
				//update and show possition
				updatePosition();
				//get map from Google
				updateMap();
				//get weath from GetWeather
				Location.getWeather();
				// Reached only if the first position, map and weather calls did not throw.
				finished = true;
				//запускаем основной таймер
				Timer t = new Timer();
				// The first run comes 30 s after start, then every 30 s.
				t.schedule(new MyTask(), 30000L, 30000L);
			} catch (Throwable t) {
				error.append(" \n"+"task started:"+t.toString());
			}
		
		}
	}
	
	// поток анимации погоды
	public class WeatherThread extends Thread {
		public void run() {
			try {
				// The animation runs until ifw is cleared.
				while (ifw) {
					//repaint cloud trhead
					weathe.repaint(Integer.parseInt(Location.getWindmax()) - 
							Integer.parseInt(Location.getWindmin()));
					weather.repaint();
					try {
						// A wider wind spread gives shorter pauses: a spread of 5 sleeps 500 / 5 +
						// 1 = 101 ms; a steady wind (spread 0) sleeps 501 ms.
						Thread.sleep(500
						        / Math.max(1, Integer.parseInt(Location.getWindmax()) -
						        		Integer.parseInt(Location.getWindmin()))
						        + 1);
					} catch (Throwable t) {
					}
					
				}
			} catch (Throwable t) {
				error.append(" \n"+"run:"+t.toString());
			}
		
		}
	}
	
}
