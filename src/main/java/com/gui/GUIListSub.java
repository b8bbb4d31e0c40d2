package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Множественный список для работы с каталогами и файлами.<br>
 * Особенности:<br> - Добавление нескольких файлов в текущий каталог;<br>
 * - Добавление файлов в определенный каталог;<br> - Удаление одного файла с каталога;<br>
 * - Удаление всех файлов в каталоге (и подкаталоге);<br> 
 *
 */
public class GUIListSub extends DeviceScreen {
    /** массив с которым происходит работа*/
    private Object[] subMenu = null;
    /** вспомогательный массив с которым происходит работа*/
    private Object[] tmp = null;
    /** путь к элементу в текущем массиве*/
    private String PATH = ""; //$NON-NLS-1$
    /** массив имен последнего отображенного массива*/
    private Object[] ITEMS = null;
    /** общее кол-во элементов в текущем массиве*/
    private int totalItem = 0;
    /** максимальное кол-во элементов, которое помещается на экране*/
    private int maxItem;
    /** максимальное кол-во отображаемых элементов*/
    private int showItem;
    /** начальный индекс, с которого начинается работа с массивом*/
    private int startIndex;
    /** начальная точка Y курсора*/
    private int cursorY;
    /** позиция курсора*/
    private int cursorPosition = 0;
    /** координата Y бегунка прокрутки*/
    private int runnerY;
    /** высота бегунка прокрутки*/
    private int runnerHeight;
    /** минимальная высота бегунка прокрутки*/
    private int runnerMinHeight = 15;
    /** ширина бегунка прокрутки*/
    private int runnerWidth = 5;
    /**
     * Per-step runner offset accumulated as a double so that fractional steps do not drift;
     * runnerY is its truncation.
     */
    private double rs;
    /**
     * Runner pixels moved per one-line scroll; itemHeight when the runner is taller than the
     * minimum, otherwise the free track height divided by the hidden line count plus one.
     */
    private double ss;
    /**
     * When true, the next paint rebuilds tmp, ITEMS, totalItem and showItem for PATH; reset() sets
     * it so the rebuild happens lazily on paint.
     */
    private boolean start = true;
    /** команда выбраного пункта*/
    public static final GUICommand SELECT_COMMAND = new GUICommand("OK", GUICommand.FIRE);
    private String titleName;

    /**
         * Конструктор
         *
         * @param titleName Имя списка
         */
    public GUIListSub(String titleName) {
        this.titleName = titleName;
        super.setTitle(titleName);
        addCommand(SELECT_COMMAND);
    }

    /**
     * Runner height shrinks by one itemHeight per hidden line. Example: clipHeight 200, itemHeight
     * 20, 15 items, 8 shown gives 200-140=60 and ss=20. With 20 items it would be -40, so it
     * clamps to 15 and ss=(200-15)/13≈14.2.
     */
    private void setScroll() {
        int s = totalItem;
        if (s > 0) {
            runnerHeight = super.clipHeight - (super.itemHeight * (s - showItem));
            if (runnerHeight <= runnerMinHeight) {
                runnerHeight = runnerMinHeight;
                ss = (double) (super.clipHeight - runnerHeight) / (s - showItem + 1);
            } else {
                ss = super.itemHeight;
            }
        }
    }

    /**
     * Returns cursor and scroll to the top and forces a rebuild on the next paint; called after
     * any path change or append.
     */
    void reset() {
        cursorY = 0;
        runnerY = 0;
        cursorPosition = 0;
        startIndex = 0;
        rs = 0;
        setScroll();
        start = true;
    }

    void showNotifyScreen() {
    }

    void hideNotifyScreen() {
    }

    /**
     * Layout values depend on height, so the item list is rebuilt here rather than when PATH
     * changes.
     */
    final void paintScreen(Graphics g, int width, int height) {
        if (start) {
            start = false;
            tmp = searchOfPath(subMenu, PATH);
            // An empty or missing directory returns before drawing, with no entries left to draw or
            // choose.
            if (tmp == null) {
                totalItem = 0;
                ITEMS = null;
                return;
            }
            ITEMS = null;
            // Добавляем все найденые каталоги и файлы в массив ITEMS
            // построчно для отображения на экране
            totalItem = tmp.length;
            for (int i = 0; i < tmp.length; i++) {
                TableSub ts = (TableSub) tmp[i];
                ITEMS = addElement(ITEMS, ts.getPath() + ts.getName());
            }
            //максимальное кол-во отображаемых элементов
            maxItem = height / super.itemHeight;
            // showItem is never more than the items that fit on screen nor more than exist.
            if (totalItem >= maxItem)
                showItem = maxItem; // максимальное кол-во элементов, которое помещается на экране
            else
                showItem = totalItem;
        }
        int s = totalItem;
        int ith = super.itemHeight;
        if (s > 0) {
            // выделение строки
            if (s > showItem) {
                GUIManager.getTheme().gradientFill(g, 0, cursorY, width - runnerWidth - 1, ith, true,
                        GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
                g.setColor(GUIManager.getTheme().cursorFrameRGB);
                g.drawRect(0, cursorY, width - runnerWidth - 1, ith);
            } else {
                GUIManager.getTheme().gradientFill(g, 0, cursorY, width - 1, ith, true,
                        GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
                g.setColor(GUIManager.getTheme().cursorFrameRGB);
                g.drawRect(0, cursorY, width - 1, ith);
            }
        }
        int ys = 0;
        int js = 0;
        int xs = 2;
        TableSub ts = null;
        g.setFont(super.itemFont);
        // Draws at most showItem rows starting at startIndex; js counts drawn rows.
        for (int i = startIndex; i < s; i++) {
            ts = (TableSub) tmp[i];
            Image img = ts.getImage();
            String name = ts.getName();
            int yss = ys + (ith / 2);
            if (img != null) {
                int iw = img.getWidth();
                int ih = img.getHeight();
                // Icons wider than 30 or taller than itemHeight+5 are skipped and the text keeps
                // its left offset.
                if (iw <= 30 && ih <= ith + 5) {
                    GUIGraphics.drawImage(g, img, xs, yss, Graphics.VCENTER | Graphics.LEFT);
                    xs += iw + 2;
                }
            }
            g.setColor(GUIManager.getTheme().itemRGB);
            if (i == cursorPosition)
                g.setColor(GUIManager.getTheme().itemPasteRGB);
            // Directory names end in '/', which is shown as a space.
            GUIGraphics.drawString(g, name.endsWith("/") ? name.replace('/', ' ') : name, xs, ys + 2, 0);  //$NON-NLS-1$
            // появление значка ">" только для папки
            if (searchOfPath(subMenu, PATH + name) != null) {
                GUIGraphics.drawString(g, ">", width - runnerWidth, ys + 2, Graphics.TOP | Graphics.RIGHT); //$NON-NLS-1$
            }
            ys += ith;
            js++;
            xs = 2;
            if (js == showItem) {
                break;
            }
        }
        runner(g, width, height);
    }

    final void keyPress(int key) {
        // Digit key codes 56, 50, 52, 53 and 54 act as navigation only when key duplication is
        // enabled.
        if (key == GUIManager.DOWN || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM8)) {
            down();
        }
        if (key == GUIManager.UP || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM2)) {
            up();
        }
        // входим в каталог комбинацией
        if (key == GUIManager.FIRE || key == GUIManager.RIGHT || (GUIManager.isDuplicationOfKeysOfNavigation() && (key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM6))) {
            // SELECT_COMMAND fires first, while the cursor is still on the chosen entry; then a
            // directory with children is entered.
            // Действие при выборе в списке
            guicl.commandAction(SELECT_COMMAND, this);
            Object[] tmp1 = searchOfPath(subMenu, getFullPath());
            if (tmp1 != null) {
                PATH = (String) ITEMS[cursorPosition];
                reset();
            }
        }
        // выходим из каталога
        if ((key == GUIManager.LEFT || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM4)) && !PATH.equals("")) {  //$NON-NLS-1$
            // Searching from length-2 skips PATH's own trailing '/', so "a/b/" becomes "a/" and
            // "a/" becomes "".
            int i = PATH.lastIndexOf('/', PATH.length() - 2);
            if (i != -1)
                PATH = PATH.substring(0, i + 1);
            else
                PATH = ""; //$NON-NLS-1$
            reset();
        }
    }

    final void keyRepeat(int key) {
        keyPress(key);
    }

    private void down() {
        int s = totalItem;
        int ih = super.itemHeight;
        // si is the index of the last visible row.
        int si = showItem - 1;
        // With zero or one item the cursor does not move.
        if (s > 1) {
            if (cursorPosition == s - 1) { // Если курсор находится на последнем индексе то переходим на первый
                cursorY = 0;
                runnerY = 0;
                rs = 0;
                cursorPosition = 0;
                startIndex = 0;
            } // ******  переходим на следующий индекс со сдвигом списка, если курсор внизу экрана
            else if ((cursorPosition >= si) && (cursorY == ih * si)) {
                startIndex++;
                cursorPosition++;
                rs += ss;
                runnerY = (int) rs;
            } else { // ********* переходим на следующий индекс без сдвига списка
                cursorY += ih;
                cursorPosition++;
            }
        }
    }

    private void up() {
        int s = totalItem;
        int ih = super.itemHeight;
        int si = showItem; // кол-во отображаемых элементов
        if (s > 1) {
            // Wrapping to the end shows the last si items with the cursor on the bottom row and
            // the runner at the bottom.
            if (cursorPosition == 0) { // Если курсор находится на первом индексе то переходим на последний
                cursorPosition = s - 1;
                cursorY = (si - 1) * ih;
                runnerY = super.clipHeight - runnerHeight;
                rs = runnerY;
                startIndex = s - si;
            } // ******  переходим на предыдущий индекс если курсор на верхней точке экрана
            else if (cursorY == 0) {
                cursorPosition--;
                startIndex--;
                rs -= ss;
                runnerY = (int) rs;
            } else { // переходим на предыдущий индекс
                cursorPosition--;
                cursorY -= ih;
            }
        }
    }

    /**
     * Recomputes the runner size each paint, the same as setScroll, then forces the runner to its
     * ends at the first and last positions to hide rounding error in rs.
     */
    private void runner(Graphics g, int width, int height) {
        int s = totalItem;
        // расчитываем высоту "бегунка" в пространстве текущего списка
        if (s > 0) {
            runnerHeight = super.clipHeight - (super.itemHeight * (s - showItem));
            if (runnerHeight <= runnerMinHeight) {
                runnerHeight = runnerMinHeight;
                ss = (double) (super.clipHeight - runnerHeight) / (s - showItem + 1);
            } else {
                ss = super.itemHeight;
            }
        }
        int rw = runnerWidth; // ширина ранера
        if (s > showItem) {
            if (cursorPosition == 0) {
                runnerY = 0;
            }
            if (cursorPosition == s - 1) {
                runnerY = height - runnerHeight - 1;
            }
            // закрашиваем прямоугольник справа под полосой прокрутки списка
            GUIManager.getTheme().gradientFill(g, width - rw, 0, rw, height - 1, false, GUIManager.getTheme().scrollFieldFonRGB1,
                    GUIManager.getTheme().scrollFieldFonRGB2);
            // Закрашиваем полосу прокрутки
            GUIManager.getTheme().gradientFill(g, width - rw + 1, runnerY, rw - 1, runnerHeight - 1, false,
                    GUIManager.getTheme().scrollRGB1, GUIManager.getTheme().scrollRGB2);
            g.setColor(GUIManager.getTheme().scrollFrameRGB);
            g.drawRect(width - rw + 1, runnerY, rw - 1, runnerHeight - 1);
        }
    }


    /**
     * Добавление нескольких значений в указанный каталог.<br>
     * Значения, равные null, пропускаются, остальные добавляются к списку,
     * если такого значения в каталоге еще нет. Если itemPath или names равны null,
     * то работа не производиться
     *
     * @param itemPath Путь к файлу
     * @param names Массив имен файлов
     * @param images Массив изображений
     */
    public void append(String itemPath, String[] names, Image[] images) {
        if (itemPath != null && names != null) {
            // Images are used only when there is exactly one per name; otherwise all entries get
            // no image.
            if (images != null && images.length == names.length) {
            } else
                images = null;
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    if (images != null)
                        append(itemPath, names[i], images[i]);
                    else
                        append(itemPath, names[i], null);
                }
            }
            reset();
        }
    }


    /**
     * Добавление значения в указанный каталог.<br>
     * Если itemPath или name равны null, то работа не производиться,
     * иначе значение добавляется к списку, если такого значения в каталоге еще нет.<br>
     * <br>Например:<br>
     * File: folder1/folder2/file<br>
     * itemPath: folder1/folder2/<br>
     * itemName: file<br>
     *
     * @param itemPath Путь к файлу
     * @param name Имя файла
     * @param image Изображение файла
     */
    public void append(String itemPath, String name, Image image) {
        // Duplicates are identified by name and path together; the same name may exist under
        // different paths.
        if (itemPath != null && name != null && searchOfElement(subMenu, name, itemPath) == -1)
            subMenu = addElement(subMenu, new TableSub(itemPath, name, image));
        // The next paint lists the shown directory again.
        start = true;
    }


    /**
     * Получение имени элемента из текущего каталога
     * @return Строковое значение имени элемента
     */
    public String getString() {
        if (ITEMS != null) {
            String name = ""; //$NON-NLS-1$
            String ts = (String) ITEMS[cursorPosition];
            // Searching from length-2 ignores a trailing '/' of a directory, so "a/b/" yields name
            // "b/".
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
     * Получение пути элемента из текущего каталога
     * @return Строковое значение пути элемента
     */
    public String getPath() {
        if (ITEMS != null) {
            String path = ""; //$NON-NLS-1$
            String ts = (String) ITEMS[cursorPosition];
            // For a top-level entry no '/' is found before the end and the path stays "".
            int i = ts.lastIndexOf('/', ts.length() - 2);
            if (i != -1)
                path = ts.substring(0, i + 1);
            return path;
        }
        return null;
    }

    /**
     * Получение пути и имени элемента из текущего каталога
     * @return Строковое значение пути и имени элемента
     */
    public String getFullPath() {
        if (ITEMS != null)
            return (String) ITEMS[cursorPosition];
        return null;
    }

    /**
     * Получение кол-во элементов в массиве
     * @return общее кол-во элементов в массиве
     */
    public final int size() {
        // Counts only the entries of the directory shown at the last rebuild, not all stored
        // elements.
        return totalItem;
    }


    /**
     * Удаление значения из массива. Если данный эллемент является директорией,
     * то происходит удаление всех значений в данном каталоге и в его подкаталогах.<br>
     * Если значение не присутствует, то работа не производиться.<br>
     *
     * @param name Имя файла
     * @param path Путь к файлу
     */
    public void removeElement(String name, String path) {
        // Directories are removed depth-first: children under path+name are removed recursively
        // before the entry itself, whose index is looked up again after them, as child removals
        // may have shifted the array. The list then starts again from the top.
        if (name != null && path != null) {
            int id = searchOfElement(subMenu, name, path);
            if (id != -1) {
                if (name.endsWith("/")) { //$NON-NLS-1$
                    Object[] tmp1 = searchOfPath(subMenu, path + name); // для того чтобы получить эл-ты в папке (файлы + подкаталоги)
                    if (tmp1 != null) {
                        for (int i = 0; i < tmp1.length; i++) {
                            TableSub tl = (TableSub) tmp1[i];
                            removeElement(tl.getName(), path + name);
                        }
                    }
                }
                subMenu = super.removeElement(subMenu, searchOfElement(subMenu, name, path));
                reset();
            }
        }
    }

    /**
     * Удаление всех файлов и кталогов.<br>
     */
    public final void deleteAll() {
        subMenu = null;
        reset();
    }

    /**
     * Поиск подкаталогов в указанном каталоге
     * @param search Массив для поиска
     * @param pathSearch Путь для поиска
     * @return Массив найденых подкаталогов
     */
    Object[] searchOfPath(Object[] search, String pathSearch) {
        // Returns only direct children, those whose path equals pathSearch exactly; null when none
        // match.
        if (pathSearch != null && search != null) {
            int sz = search.length;
            Object[] tmp = null;
            for (int i = 0; i < sz; i++) {
                TableSub tl = (TableSub) search[i];
                if (tl.getPath().equals(pathSearch)) {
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
        // Returns the first match by index, or -1 for null arguments or no match.
        if (search != null && name != null && path != null) {
            int sz = search.length;
            for (int i = 0; i < sz; i++) {
                TableSub tl = (TableSub) search[i];
                if (tl.getName().equals(name) && tl.getPath().equals(path)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * One stored entry: the parent path ending in '/' or "", the name (with a trailing '/' for
     * directories) and an optional icon.
     */
    final class TableSub {
        /** Имя текущего пункта меню*/
        private String name;
        /** Путь к текущему пункту меню*/
        private String path;
        /** Изображение в текущем пункте меню*/
        private Image img;

        /**
         * Конструктор
         * @param path Путь к текущему пункту меню
         * @param name Имя текущего пункта меню
         * @param img Изображение в текущем пункте меню
         */
        TableSub(String path, String name, Image img) {
            this.name = name;
            this.path = path;
            this.img = img;
        }

        /**
         * Получение пути к текущему пункту меню
         * @return Путь к текущему пункту меню
         */
        String getPath() {
            return path;
        }

        /**
         * Получение имени текущего пункта меню
         * @return Имя текущего пункта меню
         */
        String getName() {
            return name;
        }

        /**
         * Получение изображения в текущем пункта меню
         * @return Изображение
         */
        Image getImage() {
            return img;
        }
    }
}
