package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *Древовидный список.<br>
 * Особенности:<br> - Добавление нескольких файлов в текущий каталог;<br>
 * - Добавление файлов в определенный каталог;<br> - Удаление одного файла с каталога;<br>
 * - Удаление всех файлов в каталоге (и подкаталоге);<br>
 * - поиск файлов по имени и по пути;<br>
 * - Передвижение вверх/вниз/вправо/влево;<br>
 * - вход/выход из каталога;
 *
 */
public class GUIListTree extends DeviceScreen {
    /** команда выбраного пункта*/
    public static final GUICommand SELECT_COMMAND = new GUICommand("OK", GUICommand.FIRE);
    /** дерево с которым происходит работа*/
    private Object[] TABLE = null;
    /** шаг по X*/
    private int stepX = 10;
    /** координата Y*/
    private int Y = 0;
    /** таблица с именами всех файлов и каталогов*/
    private Object[] TABLE_ITEM = null;
    /** таблица с изображениями и координатами для них*/
    private Object[] TABLE_IMAGE = null;
    /** начальная точка Y курсора*/
    private int cursorY;
    /** общее кол-во элементов в массиве*/
    private int totalItem;
    /** позиция курсора*/
    private int cursorPosition = 0;

    /** точка Y по которой происходит перемещение по списку*/
    private int YS = 0;
    /** точка X по которой производиться сдвиг файла*/
    private int XS = 0;
    /** шаг по Y*/
    private int STEP;

    /**
     * Конструктор
     *
     * @param title Имя списка
     */
    public GUIListTree(String title) {
        super.setTitle(title);
        addCommand(SELECT_COMMAND);
    }

    // Добавление значения в массив.
    // Если name или path равны null, то работа не производится,
    // иначе значение добавляется к списку, если такого значения еще нет.
    // Например:
    // File: folder1/folder2/file
    // itemName: file
    // itemPath: folder1/folder2/
    /**
     * Добавление значения в массив
     *
     * @param name Имя значения
     * @param path Путь
     * @param image Изображение
     */
    public void append(String name, String path, Image image) {
        if (name != null && path != null) {
            // Entries start collapsed; duplicates by name and path are ignored.
            TableList tl = new TableList(name, path, image, false);
            if (searchOfElement(TABLE, name, path) == -1)
                TABLE = addElement(TABLE, tl);
        }
    }

    /**
     * Добавление нескольких значений в указанный массив.<br>
     * Каждое значение добавляется к списку, если такого значения еще нет.
     *
     * @param names Массив имен файлов
     * @param path Путь к файлу
     * @param images Массив изображений
     */
    public void append(String[] names, String path, Image[] images) {
        if (names != null && path != null) {
            int sz = names.length;
            for (int i = 0; i < sz; i++) {
                Image img;
                if (images == null)
                    img = null;
                else
                    img = images[i];
                append(names[i], path, img);
            }
        }
    }

    /**
     * Удаление значения из дерева по указанному пути
     *
     * @param name Имя файла
     * @param path Путь к файлу
     */
    public void removeElement(String name, String path) {
        // Deletes a directory's subtree depth-first before the entry, whose index is looked up
        // again after the recursive removals, as they may have shifted the array.
        Object[] tmp;
        if (name != null && path != null) {
            int id = searchOfElement(TABLE, name, path);
            if (id != -1) {
                if (name.endsWith("/")) { //$NON-NLS-1$
                    tmp = searchOfPath(TABLE, path + name);
                    if (tmp != null) {
                        for (int i = 0; i < tmp.length; i++) {
                            TableList tl = (TableList) tmp[i];
                            removeElement(tl.getName(), path + name);
                        }
                    }
                }
                TABLE = super.removeElement(TABLE, searchOfElement(TABLE, name, path));
            }
        }
    }

    /**
     * Получение имени значения из дерева
     * @return Строковое значение имени значения
     */
    public String getName() {
        if (TABLE_ITEM != null) {
            String name = ""; //$NON-NLS-1$
            String ts = (String) TABLE_ITEM[cursorPosition];
            // The search starts before the trailing character so a directory "a/b/" yields name
            // "b/" and path "a/".
            int i = ts.lastIndexOf('/', ts.length() - 2);
            if (i != -1)
                name = ts.substring(i + 1);
            else
                name = ts;
            return name;
        }
        return null;
    }

    /**
     * Получение пути значения
     * @return Строковое значение пути значения
     */
    public String getPath() {
        if (TABLE_ITEM != null) {
            String path = ""; //$NON-NLS-1$
            String ts = (String) TABLE_ITEM[cursorPosition];
            int i = ts.lastIndexOf('/', ts.length() - 2);
            if (i != -1)
                path = ts.substring(0, i + 1);
            return path;
        }
        return null;
    }

    /**
     * Получение пути и имени значения
     * @return Строковое значение пути и имени значения
     */
    public String getFullPath() {
        if (TABLE_ITEM != null)
            return (String) TABLE_ITEM[cursorPosition];
        return null;
    }

    /**
     * Обновление текущего списка.
     */
    public void update() {
        // Throws if nothing has been painted yet, because getName() returns null. For a directory
        // it removes its direct children, and through removeElement their subtrees too.
        if (getName().endsWith("/")) { //$NON-NLS-1$
            Object[] tmp;
            String updatePath = getFullPath();
            tmp = searchOfPath(TABLE, updatePath);
            if (tmp != null) {
                int sz = tmp.length;
                for (int i = 0; i < sz; i++) {
                    TableList tl = (TableList) tmp[i];
                    removeElement(tl.getName(), updatePath);
                }
            }
        }
    }

    /**
     * TABLE_ITEM and totalItem are rebuilt from scratch on every paint in visible tree order;
     * cursorPosition indexes into that order, and moves up to its last row when it has shrunk.
     */
    void paintScreen(Graphics g, int width, int height) {
        g.setFont(super.itemFont);
        g.setColor(GUIManager.getTheme().itemRGB);
        STEP = super.itemHeight;
        totalItem = 0;
        TABLE_ITEM = null;
        TABLE_IMAGE = null;
        // The tree starts at x=5 offset by horizontal scroll XS and at y YS, from the root path
        // "".
        paintTree(g, 5 + XS, YS, ""); //$NON-NLS-1$
        if (TABLE_ITEM != null && cursorPosition >= TABLE_ITEM.length)
            cursorPosition = TABLE_ITEM.length - 1;
        g.setStrokeStyle(Graphics.SOLID);
        // count tracks how many open directories have been descended into during this paint; it is
        // reset for the next one.
        count = 0;
    }

    void keyPress(int key) {
        if (TABLE_ITEM != null) {
            // перемещение на один файл вниз
            if (key == GUIManager.DOWN || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM8)) {
                // перемещаем весь экран на один файл вверх если курсор находится в последней строке
                if (cursorY > super.clipHeight - (super.itemHeight * 2) && cursorPosition < totalItem - 1)
                    YS -= STEP;
                if (cursorPosition < totalItem - 1)
                    cursorPosition++;
            }
            // перемещение на один файл вверх
            else if (key == GUIManager.UP || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM2)) {
                if (YS < 0 && cursorY < super.itemHeight)
                    YS += STEP;
                if (cursorPosition > 0)
                    cursorPosition--;
            }
            // сдвиг дерева вправо
            else if (key == GUIManager.RIGHT || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM6)) {
                // Right shifts the tree left without limit while XS is below STEP, which is always
                // true once XS is zero or negative.
                if (XS < STEP)
                    XS -= STEP;
                else
                    XS = 0;
            }
            // сдвиг дерева влево
            else if (key == GUIManager.LEFT || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM4)) {
                if (XS < 0)
                    XS += STEP;
            }

            //Раскрытие/закрытие каталога.
            else if (key == GUIManager.FIRE || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM5)) {
                String name = ""; //$NON-NLS-1$
                String path = ""; //$NON-NLS-1$
                // Splits the selected full string back into path and name to find the stored
                // element.
                String ts = (String) TABLE_ITEM[cursorPosition];
                int i = ts.lastIndexOf('/', ts.length() - 2);
                if (i != -1) {
                    path = ts.substring(0, i + 1);
                    name = ts.substring(i + 1);
                } else
                    name = ts;
                int index = searchOfElement(TABLE, name, path);
                if (index != -1) {
                    TableList tl = (TableList) TABLE[index];
                    // SELECT_COMMAND fires only on opening, not on closing.
                    if (tl.isOpen()) {
                        tl.setOpen(false);
                    } else {
                        tl.setOpen(true);
                        // Действие при выборе в списке
                        guicl.commandAction(SELECT_COMMAND, this);
                    }
                    TABLE = setElement(TABLE, tl, index);
                }
            }
        }
    }

    void keyRepeat(int key) {
        keyPress(key);
    }

    // Рисуем дерево по которому можно перемещаться по каталогам и подкаталогам.
    private int count = 0;

    /**
     * Recursive pass that draws each child of parent, records it in TABLE_ITEM and descends into
     * open directories. Y is a field so that recursion advances it for the caller.
     */
    private void paintTree(Graphics g, int x, int y, String parent) {
        int ith = super.itemHeight;
        int xs = x + ith; // шаг по X
        Y = y; // шаг по Y
        int ys = y; // шаг по Y для свертки/развертки дерева
        int iw = 0; // ширина изображения
        Object[] tmp = searchOfPath(TABLE, parent);
        if (tmp != null) {
            TableList tb = null;
            int sz = tmp.length;
            for (int i = 0; i < sz; i++) {
                tb = (TableList) tmp[i];
                String name = tb.getName();
                // With exactly one stored element, that element is drawn highlighted at x without
                // connector lines, and the pass returns.
                if (TABLE.length == 1) {
                    if (tb.getImage() != null) {
                        GUIGraphics.drawImage(g, tb.getImage(), x, Y + (ith / 2), Graphics.VCENTER | Graphics.LEFT);
                        iw = tb.getImage().getWidth();
                    }
                    // курсор
                    cursorY = Y;
                    GUIManager.getTheme().gradientFill(g, x + iw + 2, cursorY, super.itemFont.stringWidth(name), ith, true, GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
                    g.setColor(GUIManager.getTheme().itemPasteRGB);
                    GUIGraphics.drawString(g, name.endsWith("/") ? name.replace('/', ' ') : name, x + iw + 2, Y + 2, 0);  //$NON-NLS-1$
                    TABLE_ITEM = addElement(TABLE_ITEM, tb.getPath() + name);
                    return;
                } else {
                    if (tb.getImage() != null) {
                        GUIGraphics.drawImage(g, tb.getImage(), xs, Y + (ith / 2), Graphics.VCENTER | Graphics.LEFT);
                        iw = tb.getImage().getWidth();
                    }
                    xs += iw;
                }
                TABLE_ITEM = addElement(TABLE_ITEM, tb.getPath() + name);
                // курсор
                if (cursorPosition == totalItem) {
                    cursorY = Y;
                    g.setStrokeStyle(Graphics.SOLID);
                    GUIManager.getTheme().gradientFill(g, xs, cursorY, super.itemFont.stringWidth(name), ith, true, GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
                    g.setColor(GUIManager.getTheme().itemPasteRGB);
                } else
                    g.setColor(GUIManager.getTheme().itemRGB);

                GUIGraphics.drawString(g, name.endsWith("/") ? name.replace('/', ' ') : name, xs, Y + 2, 0);  //$NON-NLS-1$
                g.setColor(GUIManager.getTheme().lineRGB);
                g.setStrokeStyle(Graphics.DOTTED);
                totalItem++;
                // The horizontal connector is omitted only for a single root-level item.
                if (count == 0 && sz == 1) {
                } else {
                    g.drawLine(xs - ith - iw, Y + (ith / 2), xs - iw, Y + (ith / 2));
                }
                if (i == 0 && count > 0) {
                    g.drawLine(xs - ith - iw, Y + (ith / 2), xs - ith - iw, Y - 2);
                }
                // The last sibling closes the vertical connector from this level's first row ys
                // down to its own row.
                if (i == sz - 1) {
                    g.drawLine(xs - ith - iw, ys + (ith / 2), xs - ith - iw, Y + (ith / 2));
                }
                xs = x + ith;
                Y += ith;
                if (tb.isOpen()) {
                    String str = parent + name;
                    count++;
                    Object[] tmp1 = searchOfPath(TABLE, str);
                    if (tmp1 != null) {
                        g.drawLine(xs - ith, ys + (ith / 2), xs, ys + (ith / 2));
                        // Expand and collapse markers use theme images 5 and 4 and are queued in
                        // TABLE_IMAGE, so they are drawn after the lines on top of them.
                        TABLE_IMAGE = addElement(TABLE_IMAGE, new TableImage(GUIManager.getImages()[5], xs - ith - 4, Y - ith + 3));
                    }
                    xs += stepX;
                    paintTree(g, xs, Y, str);
                    xs = x + ith;
                } else {
                    Object[] tmp1 = searchOfPath(TABLE, parent + name);
                    if (tmp1 != null) {
                        g.drawLine(xs - ith, ys + (ith / 2), xs, ys + (ith / 2));
                        TABLE_IMAGE = addElement(TABLE_IMAGE, new TableImage(GUIManager.getImages()[4], xs - ith - 4, Y - ith + 3));
                    }
                }
            }
            // Runs at every recursion level, so markers queued earlier are drawn again by each
            // call.
            if (TABLE_IMAGE != null) {
                int sz1 = TABLE_IMAGE.length;
                for (int i = 0; i < sz1; i++) {
                    TableImage ti = (TableImage) TABLE_IMAGE[i];
                    GUIGraphics.drawImage(g, ti.getImage(), ti.getX(), ti.getY(), 0);
                }
            }
        }
    }

    /**
     *
     * Поиск подкаталогов в указанном каталоге
     * @param search Массив для поиска
     * @param pathSearch Путь для поиска
     * @return Массив найденых подкаталогов
     */
    Object[] searchOfPath(Object[] search, String pathSearch) {
        if (pathSearch != null && search != null) {
            int sz = search.length;
            Object[] tmp = null;
            for (int i = 0; i < sz; i++) {
                TableList tl = (TableList) search[i];
                if (tl.getPath().equals(pathSearch)) {
                    tmp = addElement(tmp, tl);
                }
            }
            return tmp;
        }
        return null;
    }

    /**
     * Поиск элементов по имени
     * @param search Массив для поиска
     * @param nameSearch Имя значения
     * @return Массив найденых элементов
     */
    Object[] searchOfString(Object[] search, String nameSearch) {
        // Matches by name only across all paths; null when nothing matches.
        if (search != null && nameSearch != null) {
            int sz = search.length;
            Object[] tmp = null;
            for (int i = 0; i < sz; i++) {
                TableList tl = (TableList) search[i];
                if (tl.getName().equals(nameSearch)) {
                    tmp = addElement(tmp, tl);
                }
            }
            return tmp;
        }
        return null;
    }

    /**
     * Поиск элемента по имени и пути
     * @param search Массив для поиска
     * @param name Имя значения
     * @param path Путь к значению
     * @return Возвращает индекс найденого значения элемента<br>
     * Если ничего не найдено то возвращает -1
     */
    int searchOfElement(Object[] search, String name, String path) {
        if (search != null && name != null && path != null) {
            int sz = search.length;
            for (int i = 0; i < sz; i++) {
                TableList tl = (TableList) search[i];
                if (tl.getName().equals(name) && tl.getPath().equals(path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps open and closed states; only the scroll and cursor go back to the start.
     */
    void reset() {
        YS = 0;
        XS = 0;
        cursorPosition = 0;
    }

    void showNotifyScreen() {
    }

    void hideNotifyScreen() {
    }

    /**
     * Tree node keyed by name and path; open controls whether paintTree descends into it.
     */
    final class TableList {
        /** Имя текущего пункта меню*/
        String name;
        /** Путь к текущему пункту меню*/
        String path;
        /** Открыт ли текущий пункт меню*/
        boolean open;
        /** Изображение в текущем пункте меню*/
        Image image;

        /**
         * Конструктор
         *
         * @param name Имя текущего пункта меню
         * @param path Путь к текущему пункту меню
         * @param image Изображение в текущем пункте меню
         * @param open Открыт ли текущий пункт меню
         */
        TableList(String name, String path, Image image, boolean open) {
            this.name = name;
            this.path = path;
            this.image = image;
            this.open = open;
        }


        String getName() {
            return name;
        }


        String getPath() {
            return path;
        }

        Image getImage() {
            return image;
        }

        void setImage(Image image) {
            this.image = image;
        }

        boolean isOpen() {
            return open;
        }

        void setOpen(boolean open) {
            this.open = open;
        }
    }

    /**
     * Position of a queued expand or collapse marker, in screen coordinates for drawing after the
     * lines.
     */
    final class TableImage {
        /** Изображение в текущем пункте меню*/
        private Image img;
        /** Координата X*/
        private int x;
        /** Координата Y*/
        private int y;

        TableImage(Image img, int x, int y) {
            this.img = img;
            this.x = x;
            this.y = y;
        }


        Image getImage() {
            return img;
        }


        int getX() {
            return x;
        }


        int getY() {
            return y;
        }
    }
}
