package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс отображения списков <code>GUIList</code>.<br>
 * Позволяет отображать три вида списков:
 * <ul>
 * <li>простое отображение списка</li>
 * <li>список с возможностью множественного выбора элементов, т.е. статус выбора может быть сразу у нескольких элементов</li>
 * <li>список с возможность одиночного выбора, т.е. статус выбора может быть только у одного элемента списка</li>
 * </ul>
 * 
 * Вид списка задается параметром <code>type</code>:
 * <ul>
 * <li><code>3</code> - неявный вид списка для простого отображение ListBox</li>
 * <li><code>2</code> - список с флагами для возможности множественного выбора элементов(CheckBox)</li>
 * <li><code>1</code> - список с флагами для возможности одиночного выбора элементов(RadioBox)</li>
 * </ul>
 * 
 * В системе ввода для этого класса обрабатываются только клавиши:
 * <code>GUIManager.FIRE, GUIManager.UP, GUIManager.DOWN</code>,
 * а также 5, 2 и 8 при включенном дублировании клавиш навигации.
 * 
 */
public class GUIList extends DeviceScreen implements GUIChoice {

	/**
	 * Массив текстовых элементов списка.
	 */
	private String[] items;

	/**
	 * Общее количество элементов списка.
	 */
	private int totalItem;
	
	/**
	 * Максимально допустимое число элементов, которое возможно отобразить на экране.
	 */
	private int maxItem;

	/**
	 * Число элементов, которые могут быть отображены на экране целиком.
	 */
	private int showItem;

	/**
	 * Индекс первого отображаемого элемента списка.
	 */
	private int startIndex;

	/**
	 * Координата курсора активной строки.
	 */
	private int cursorY;

	/**
	 * Номер активной строки в списке.
	 */
	private int cursorPosition;

	/**
	 * Координата бегунка scroll.
	 */
	private int runnerY;
	
	/**
	 * Размер бегунка scroll
	 */
	private int runnerHeight;

	/**
	 * Минимальный размер бегунка scroll
	 */
	private int runnerMinHeight = 15;

	/**
	 * Ширина бегунка.
	 */
	private int runnerWidth = 5;

	/**
	 * Смещение бегунка.
	 */
	private double runnerOffset;
	
	/**
	 * Шаг движения бегунка scroll
	 */
	private double runnerStep;

	/**
	 * Флаг скрытия всех строк списка.
	 */
	private boolean flagHideAll = false;
	
	/**
	 * Массив видимости для строк списка
	 */
	private boolean[] hideFlags;

	/**
	 * Массив иконок для элементов списка.
	 */
	private Image[] icons;

	/**
	 * Стандартная команда по нажатию на клавишу FIRE
	 */
	public final static GUICommand SELECT_COMMAND = new GUICommand("OK", GUICommand.LEFT_SOFT);

	/**
	 * Задает тип отображения списка.
	 */
	private int type;

	/**
	 * Массив выделения элементов.
	 */
	private boolean[] selectedFlags;

	/**
	 * Конструктор класса.
	 * 
	 * @param title задает заголовок списка.
	 * @param type задает вид списка(обычный, с выделением, типа RadioBox).
	 * @param stringParts строки списка.
	 * @param imagesParts иконки для элементов списка.
	 */
	public GUIList(String title, int type, String[] stringParts, Image[] imagesParts) {
		super.title = title;
		setType(type);
		setAppend(stringParts, imagesParts, null, null);
		// Only plain lists get the OK command, since FIRE in the other types toggles selection.
		if (type == GUIChoice.IMPLICIT) { // обычный список
			addCommand(SELECT_COMMAND);
		}
	}

	void showNotifyScreen() {
	}

	void hideNotifyScreen() {
	}

	/**
	 * Устанавливает тип списка.
	 * 
	 * @param type вид списка.
	 */
	private void setType(int type) {
		if (type == GUIChoice.MULTIPLE) {
			this.type = GUIChoice.MULTIPLE;
		} else if (type == GUIChoice.EXCLUSIVE) {
			this.type = GUIChoice.EXCLUSIVE;
		} else {
			this.type = GUIChoice.IMPLICIT;
		}
	}

	/**
	 * Устанавливает значение всех флагов в одно из заданных.
	 * 
	 * @param b значение.
	 * @return новый массив флагов или null, если список пуст.
	 */
	private boolean[] flagReset(boolean b) {
		int _totalItem = totalItem;
		if (_totalItem > 0) {
			boolean[] flags = new boolean[_totalItem];
			for (int i = 0; i < _totalItem; i++) {
				flags[i] = b;
			}
			return flags;
		}
		return null;
	}

	/**
	 * Устанавливает значения всех иконок в null.
	 */
	private void resetIcons() {
		int _totalItem = totalItem;
		if (_totalItem > 0) {
			icons = new Image[_totalItem];
			for (int i = 0; i < _totalItem; i++) {
				icons[i] = null;
			}
		}
	}

	/**
	 * Проверка видимости строк списка: курсор пропускает скрытые строки в начале списка.
	 */
	private void cursorFlag() {
		int _totalItem = totalItem;
		int _flagValueLength;
		
		if (hideFlags == null) {
			_flagValueLength = 0;
		} else {
			_flagValueLength = hideFlags.length;
		}
		
		if (_totalItem > 0) {
			for (int i = 0; i < _flagValueLength; i++) {
				if (hideFlags[i]) {
					break;
				} else {
					// When every row before the cursor's end is hidden, the cursor is parked at -1
					// and drawn below the visible area, so no row looks active.
					if (cursorPosition == _totalItem - 1) {
						cursorPosition = -1;
						cursorY = super.HEIGHT + 10;
						runnerY = 0;
						runnerOffset = 0;
						break;
					}
					// Past the last visible line the window scrolls instead of moving cursorY, the
					// same rule that down() applies.
					if (cursorPosition >= showItem - 1) {
						cursorPosition++;
						startIndex++;
						runnerOffset += runnerStep;
						runnerY = (int) runnerOffset;
					} else {
						cursorPosition++;
						cursorY += super.itemHeight;
					}
					continue;
				}
			}
		}
	}	
		
	/**
	 * Высчитывает размер бегунка scroll.
	 */
	private void setScroll() {
		int _totalItem = totalItem;
		if (_totalItem > 0) { // проверка на количество строк
			// When there is no overflow the runner fills clipHeight and shrinks by one itemHeight
			// for each hidden item. With clipHeight 100, itemHeight 20, 7 items and 5 shown, it is
			// 100 - 40 = 60 and each step is 20.
			runnerHeight = super.clipHeight - super.itemHeight * (_totalItem - showItem);
			// A runner that would fall below the minimum is clamped to it, and the free track is
			// split among the scroll positions. With clipHeight 100, 20 items and 5 shown,
			// runnerStep = (100 - 15) / 16 ≈ 5.3.
			if (runnerHeight <= runnerMinHeight) {
				runnerHeight = runnerMinHeight;
				runnerStep = (double) (super.clipHeight - runnerHeight) / (_totalItem - showItem + 1);
			} else {
				runnerStep = super.itemHeight;
			}
		}
	}

	/**
	 * Расчет показываемых строк и скролинг.
	 */
	void reset() {
		// maxItem is the number of whole rows that fit in the clip area; showItem is this count
		// capped at totalItem, and the cursor line can never go below row showItem - 1.
		maxItem = super.clipHeight / super.itemHeight; // если колличество строк > maxItem, то появляется скроллинг
		if (totalItem >= maxItem) {
			showItem = maxItem;
		} else {
			showItem = totalItem;
		}
		cursorY = 0;
		runnerY = 0;
		cursorPosition = 0;
		startIndex = 0;
		runnerOffset = 0;
		setScroll();
		// Run after setScroll so that runnerStep is ready when the cursor skips hidden leading
		// rows.
		cursorFlag();
	}

	/**
	 * Отображение списка на экране.
	 * 
	 * @param g графический объект Graphics.
	 * @param width ширина в пикселях.
	 * @param height высота в пикселях.
	 */
	final void paintScreen(Graphics g, int width, int height) {
		int _totalItem = totalItem;
		int _itemHeight = super.itemHeight;
		int deltaY = 0; // смещение относительно верхней границы формы
		int sizeHSIcon = 2; // размер смещения icon по X
		if (_totalItem > 0) {
			// When rows overflow, the cursor bar is narrowed by the runner width so it does not
			// cover the scroll bar.
			if (_totalItem > showItem) {
				GUIManager.getTheme().gradientFill(g, 0, cursorY, width - runnerWidth - 1, _itemHeight, true,
						GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
				g.setColor(GUIManager.getTheme().cursorFrameRGB);
				g.drawRect(0, cursorY, width - runnerWidth - 1, _itemHeight);
			} else {
				GUIManager.getTheme().gradientFill(g, 0, cursorY, width - 1, _itemHeight, true,
						GUIManager.getTheme().cursorFonRGB1, GUIManager.getTheme().cursorFonRGB2);
				g.setColor(GUIManager.getTheme().cursorFrameRGB);
				g.drawRect(0, cursorY, width - 1, _itemHeight);
			}
		}
		int drawI = 0; // сколько показано строк за цикл
		boolean selected;
		Image img;
		g.setFont(super.itemFont);
		Image[] icon = GUIManager.getImages();
		// Drawing starts at startIndex and stops after showItem rows; deltaY is the row's offset
		// within the clip area.
		for (int i = startIndex; i < _totalItem; i++) {
			selected = selectedFlags[i];
			img = icons[i];
			// icon[2]/icon[3] are the unchecked and checked radio images from
			// GUIManager.getImages(); images wider than 30 or taller than a row are skipped and do
			// not shift the text.
			if (type == GUIChoice.EXCLUSIVE) { // RadioBox: иконки 2 и 3
				if (icon != null) {
					int sizeW = icon[2].getWidth();
					int sizeH = icon[2].getHeight();
					if (sizeW > 30 || sizeH > _itemHeight) {
						;
					} else {
						if (selected) { //если выделено отметим
							GUIGraphics.drawImage(g, icon[3], sizeHSIcon, deltaY
									+ _itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
						} else {
							GUIGraphics.drawImage(g, icon[2], sizeHSIcon, deltaY
									+ _itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
						}
						sizeHSIcon += sizeW + 2; //правый отступ
					}
				}
			} else if (type == GUIChoice.MULTIPLE) { // CheckBox: иконки 0 и 1
				if (icon != null) {
					int sizeW = icon[0].getWidth();
					int sizeH = icon[0].getHeight();
					if (sizeW > 30 || sizeH > _itemHeight) {
						;
					} else {
						if (selected) {
							GUIGraphics.drawImage(g, icon[1], sizeHSIcon, deltaY
									+ _itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
						} else {
							GUIGraphics.drawImage(g, icon[0], sizeHSIcon, deltaY
									+ _itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
						}
						sizeHSIcon += sizeW + 2;
					}
				}
			}
			if (img != null) {
				int sizeW = img.getWidth();
				int sizeH = img.getHeight();
				// Item icons may be up to 5 pixels taller than the row, unlike the check and radio
				// icons.
				if (sizeW > 30 || sizeH > _itemHeight + 5) {
					;
				} else {
					GUIGraphics.drawImage(g, img, sizeHSIcon, deltaY + _itemHeight / 2, Graphics.VCENTER
							| Graphics.LEFT);
					sizeHSIcon += sizeW + 2;
				}
			}
			g.setColor(GUIManager.getTheme().itemRGB);
			// false marks a hidden row, which is still drawn but in itemHideRGB; the cursor row
			// colour set next overrides it.
			if (!hideFlags[i]) {
				g.setColor(GUIManager.getTheme().itemHideRGB);
			}

			if (i == cursorPosition) {
				g.setColor(GUIManager.getTheme().itemPasteRGB);
			}
			GUIGraphics.drawString(g, items[i], sizeHSIcon, deltaY + 2, 0);
			deltaY += _itemHeight;
			drawI++;
			// The text x offset is reset so that each row lays out its icons from the left again.
			sizeHSIcon = 2;
			if (drawI == showItem) {
				break;
			}
		}
		scroll(g, width, height); // Отображение скроллинга
	}

	/**
	 * Обработка нажатий клавиш для списка.
	 * 
	 * @param keyCode код нажатой клавиши.
	 */
	final void keyPress(int keyCode) {

		// 56, 50 and 53 are the character codes of '8', '2' and '5', accepted only when
		// navigation-key duplication is on. The checks are not exclusive, so each matching branch
		// runs.
		if (((keyCode == GUIManager.DOWN) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (keyCode == Canvas.KEY_NUM8)))) {
			down();
		}
		if (((keyCode == GUIManager.UP) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (keyCode == Canvas.KEY_NUM2)))) {
			up();
		}
		if (((keyCode == GUIManager.FIRE) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (keyCode == Canvas.KEY_NUM5)))) {
			switch (type) {
				case GUIChoice.MULTIPLE:
					// проверим выбрана ли эта строка списка
					if (getSelectedIndex() >= 0 && selectedFlags[getSelectedIndex()]) {
						setSelectedFlag(getSelectedIndex(), false);
					} else {
						setSelectedFlag(getSelectedIndex(), true);
					}
					break;
				case GUIChoice.EXCLUSIVE:
					setSelectedFlag(getSelectedIndex(), true);
					break;
				default:
					// Plain lists pass FIRE to the listener as SELECT_COMMAND instead of changing
					// any flags.
					super.guicl.commandAction(SELECT_COMMAND, this);
					break;
			}
		}
	}
	
	/**
	 * Обработка длительного нажатия клавиши.
	 */
	final void keyRepeat(int keyCode) {
		keyPress(keyCode);
	}

	/**
	 * Реакция на нажатие клавиши движения навигации вниз.
	 */
	private void down() {
		int _totalItem = totalItem;
		int _itemHeight = super.itemHeight;
		int lastRow = showItem - 1;
		if (_totalItem > 1 && !flagHideAll) {
			// Moving down from the last item wraps to the top and resets the window, the cursor
			// and the runner to their starting state.
			if (cursorPosition == _totalItem - 1) {
				cursorY = 0;
				runnerY = 0;
				runnerOffset = 0;
				cursorPosition = 0;
				startIndex = 0;
			} else if (cursorPosition >= lastRow && cursorY == lastRow * _itemHeight) {
				startIndex++;
				cursorPosition++;
				runnerOffset += runnerStep;
				runnerY = (int) runnerOffset;
			} else {
				cursorY += _itemHeight;
				cursorPosition++;
			}
			if (_totalItem > 0) {
				// hideFlags[i] == true means the row is visible, so this loop skips hidden rows;
				// it keeps stepping until it lands on a visible row, and flagHideAll guards
				// against the case where no row is visible and the loop would never stop.
				while (!hideFlags[cursorPosition]) {
					if (cursorPosition == _totalItem - 1) {
						cursorPosition = 0;
						startIndex = 0;
						cursorY = 0;
						runnerY = 0;
						runnerOffset = 0;
						continue;
					} else if (cursorPosition >= lastRow && cursorY == lastRow * _itemHeight) {
						cursorPosition++;
						startIndex++;
						runnerOffset += runnerStep;
						runnerY = (int) runnerOffset;
						continue;
					} else {
						cursorPosition++;
						cursorY += _itemHeight;
					}
				}
			}
		}
	}

	/**
	 * Реакция на нажатие клавиши движения навигации вверх.
	 */
	private void up() {
		int _totalItem = totalItem;
		int _itemHeight = super.itemHeight;
		int _showItem = showItem;
		if (_totalItem > 1 && !flagHideAll) { //если элементов списка > 1
			if (cursorPosition == 0) { //если выбран нулевой
				// Moving up from row 0 wraps to the last item and shows the final window, so
				// startIndex = totalItem - showItem; with 10 items and 4 shown it becomes 6.
				cursorPosition = _totalItem - 1;
				cursorY = (_showItem - 1) * _itemHeight;
				runnerY = super.clipHeight - runnerHeight;
				runnerOffset = runnerY;
				startIndex = _totalItem - _showItem;
			} else if (cursorY == 0) {
				cursorPosition--;
				startIndex--;
				runnerOffset -= runnerStep;
				runnerY = (int) runnerOffset;
			} else {
				cursorPosition--;
				cursorY -= _itemHeight;
			}
			if (_totalItem > 0) {
				// Same skip of hidden rows in the upward direction: false in hideFlags marks a
				// hidden row, and on reaching row 0 the cursor wraps to the last row and keeps
				// searching.
				while (!hideFlags[cursorPosition]) {
					if (cursorPosition == 0) {
						cursorPosition = _totalItem - 1;
						cursorY = (_showItem - 1) * _itemHeight;
						runnerY = super.clipHeight - runnerHeight - 1;
						runnerOffset = runnerY;
						startIndex = _totalItem - _showItem;
						continue;
					} else if (cursorY == 0) {
						cursorPosition--;
						startIndex--;
						runnerOffset -= runnerStep;
						runnerY = (int) runnerOffset;
					} else {
						cursorPosition--;
						cursorY -= _itemHeight;
					}
				}
			}
		}
	}
	
	/**
	 * Отрисовка бегунка scroll.
	 * 
	 * @param g графический объект Graphics.
	 * @param width ширина в пикселях.
	 * @param height высота в пикселях.
	 */
	private void scroll(Graphics g, int width, int height) {
		int _totalItem = totalItem;
		int _runnerWidth = runnerWidth;
		if (_totalItem > showItem) { //если _totalItem <= showItem не показываем бегунок
			// The runner is pinned to the ends at the first and last item so that rounding in
			// runnerOffset cannot leave a gap.
			if (cursorPosition == 0) {
				runnerY = 0;
			}
			if (cursorPosition == _totalItem - 1) {
				runnerY = height - runnerHeight - 1;
			}
			GUIManager.getTheme().gradientFill(g, width - _runnerWidth, 0, _runnerWidth, height - 1, false,
					GUIManager.getTheme().scrollFieldFonRGB1, GUIManager.getTheme().scrollFieldFonRGB2);
			GUIManager.getTheme().gradientFill(g, width - _runnerWidth + 1, runnerY, _runnerWidth - 1,
					runnerHeight - 1, false, GUIManager.getTheme().scrollRGB1, GUIManager.getTheme().scrollRGB2);
			g.setColor(GUIManager.getTheme().scrollFrameRGB);
			g.drawRect(width - _runnerWidth + 1, runnerY, _runnerWidth - 1, runnerHeight - 1);
		}
	}

	
	/**
	 * Добавление в список элементов, переданных в качестве параметров.
	 * 
	 * @param stringParts строки списка.
	 * @param imagesParts иконки элементов.
	 * @param hideFlags флаги видимости элементов.
	 * @param selectedFlags флаги выбора элементов.
	 */
	private void setAppend(String[] stringParts, Image[] imagesParts, boolean[] hideFlags, boolean[] selectedFlags) {
		// Order matters: setItems sets totalItem, which the later setters use to check array
		// lengths, and reset must come last because it reads the new flags.
		setItems(stringParts);
		setIcons(imagesParts);
		setHideFlags(hideFlags);
		setSelectedFlags(selectedFlags);
		reset();
	}
	
	/**
	 * Добавляет новый элемент списка.
	 * 
	 * @param itemPart добавляемый элемент.
	 * @param iconPart иконка добавляемого элемента.
	 */
	public final void append(String itemPart, Image iconPart) {
		String[] strings;
		Image[] iconsNew;
		boolean[] hideFlagsNew;
		boolean[] selectedFlagsNew;
		
		int _totalItem = totalItem;
		if (itemPart != null) {
			strings = new String[_totalItem + 1];
			iconsNew = new Image[_totalItem + 1];
			hideFlagsNew = new boolean[_totalItem + 1];
			selectedFlagsNew = new boolean[_totalItem + 1];
			for (int i = 0; i < _totalItem; i++) {
				strings[i] = items[i];
				iconsNew[i] = icons[i];
				hideFlagsNew[i] = hideFlags[i];
				selectedFlagsNew[i] = selectedFlags[i];
			}
			strings[_totalItem] = itemPart;
			iconsNew[_totalItem] = iconPart;
			// A new item is always visible and unselected.
			hideFlagsNew[_totalItem] = true;
			selectedFlagsNew[_totalItem] = false;
			setAppend(strings, iconsNew, hideFlagsNew, selectedFlagsNew);
		}
	}

	/**
	 * Заменяет текст и иконку элемента с индексом index.
	 * 
	 * @param index позиция устанавливаемого элемента.
	 * @param itemPart элемент.
	 * @param iconPart иконка устанавливаемого элемента.
	 */
	public final void set(int index, String itemPart, Image iconPart) {
		if (index >= 0 && index < totalItem && itemPart != null) {
			// Empty strings are ignored the same way null is.
			if (!itemPart.equals("")) {
				items[index] = itemPart;
				icons[index] = iconPart;
				reset();
			}
		}
	}

	/**
	 * Устанавливает видимость. 
	 * 
	 * @param index позиция элемента
	 * @param hideFlag Значение устанавливаемого флага. True - видимый item.
	 * Видимость элемента заданной позиции.
	 */
	public final void setHideFlag(int index, boolean hideFlag) {
		if (index >= 0 && index < totalItem) { // проверка индекса
			this.hideFlags[index] = hideFlag;
			setHideFlags(this.hideFlags); // flagHideAll follows the flags
			reset();
		}
	}

	/**
	 * Устанавливает массив строк и инициализирует остальные массивы для него.
	 * 
	 * @param stringParts массив строк списка.
	 */
	private void setItems(String[] stringParts) {
		// A null array empties the list and rebuilds the flag arrays as null. For a non-null array
		// the other setters rebuild them.
		if (stringParts == null) {
			totalItem = 0;
			hideFlags = flagReset(true);
			selectedFlags = flagReset(false);
			resetIcons();
		} else {
			totalItem = stringParts.length;
		}
		items = stringParts;
	}

	/**
	 * Устанавливает массив иконок.
	 * 
	 * @param iconPart массив иконок.
	 */
	private void setIcons(Image[] iconPart) {
		if (iconPart != null && iconPart.length == totalItem) {
			icons = iconPart;
		} else {
			resetIcons();
		}
	}

	/**
	 * Устанавливает массив видимости строк списка.
	 * 
	 * @param flags массив значений видимости строк.
	 */
	private void setHideFlags(boolean[] flags) {
		int sum = 0;
		// A missing or mismatched array makes all rows visible. flagHideAll is recomputed only for
		// a supplied array, so it keeps its old value in this branch.
		if (flags == null || flags.length != totalItem) {
			this.hideFlags = flagReset(true);
		} else {
			this.hideFlags = flags;
			for (int i = 0; i < flags.length; i++) {
				if (!this.hideFlags[i]) {
					sum++;
				}
			}
			if (sum == flags.length) {
				flagHideAll = true;
			} else {
				flagHideAll = false;
			}
		}
	}

	/**
	 * Устанавливает значения флагов выбора строк списка.
	 * 
	 * @param flag массив типа boolean, содержащий информацию о выборе строк списка.
	 */
	public final void setSelectedFlags(boolean[] flag) {
		// Plain lists ignore the given flags. Radio lists keep the item selected in the given array
		// (the last one, if several are), and select item 0 when none is or no array fits.
		if (flag == null || flag.length != totalItem || type == GUIChoice.IMPLICIT) {
			selectedFlags = flagReset(false);
			if (type == GUIChoice.EXCLUSIVE) { // Для RadioBox по умолчанию всегда выделяем 0 элемент
				setSelectedFlag(0, true);
			}
		} else if (type == GUIChoice.EXCLUSIVE) {
			int sel = 0;
			for (int i = 0; i < totalItem; i++) {
				// The caller's array is overwritten in place and then kept as the selection state.
				if (flag[i]) sel = i;
				flag[i] = false;
			}
			if (totalItem > 0) {
				flag[sel] = true;
			}
			selectedFlags = flag;
		} else {
			selectedFlags = flag;
		}
	}

	/**
	 * Возвращает массив selectedFlags.
	 * 
	 * @return массив выбранных элементов списка.
	 */
	public final boolean[] getSelectedFlags() {
		return this.selectedFlags;
	}

	/**
	 * Возвращает иконку заданной позиции элемента списка.
	 * 
	 * @param index номер позиции элемента списка.
	 * @return возвращает иконку заданной позиции элемента списка.
	 */
	public final Image getImage(int index) {
		if (index >= 0 && index < totalItem) {
			return icons[index];
		} else {
			return null;
		}
	}

	/**
	 * Возвращает массив иконок.
	 * 
	 * @return возвращает массив иконок.
	 */
	public final Image[] getImages() {
		return icons;
	}

	/**
	 * Возвращает номер выбранного элемента.
	 * 
	 * @return номер выбранного элемента.
	 */
	public final int getSelectedIndex() {
		if (size() > 0) {
			return cursorPosition;
		} else {
			return -1;
		}
	}

	/**
	 * Возвращает текстовый элемент заданной позиции.
	 * 
	 * @param index позиция в списке.
	 * @return текстовый элемент заданной позиции.
	 */
	public final String getString(int index) {
		if (index >= 0 && index < totalItem) {
			return items[index];
		} else {
			return null;
		}
	}

	/**
	 * Возвращает массив флагов видимости элементов.
	 * 
	 * @return массив флагов видимости элементов.
	 */
	public final boolean[] getFlagsHide() {
		return this.hideFlags;
	}

	/**
	 * Возвращает значение видимости item.
	 * 
	 * @param index позиция в списке.
	 * @return флаг видимости элементов заданной позиции.
	 */
	public final boolean getFlagHide(int index) {
		return this.hideFlags[index];
	}

	/**
	 * Возвращает массив элементов списка.
	 * 
	 * @return текстовые элементы.
	 */
	public final String[] getItems() {
		return this.items;
	}

	/**
	 * Количество элементов в списке.
	 * 
	 * @return количество элементов.
	 */
	public final int size() {
		return totalItem;
	}
	
	/**
	 * Удаляет необходимый элемент списка.
	 * 
	 * @param elementNum индекс удаляемого элемента.
	 */
	public void delete(int elementNum) {
		String[] strings;
		Image[] iconsNew;
		boolean[] hideFlagsNew;
		boolean[] selectedFlagsNew;
		
		int _totalItem = totalItem;
		int i;
		if (elementNum >= 0 && elementNum < _totalItem) {
			strings = new String[_totalItem - 1];
			iconsNew = new Image[_totalItem - 1];
			hideFlagsNew = new boolean[_totalItem - 1];
			selectedFlagsNew = new boolean[_totalItem - 1];
			int index = 0;
			for (i = 0; i < _totalItem; i++) {
				if (i != elementNum) {
					strings[index] = items[i];
					iconsNew[index] = icons[i];
					hideFlagsNew[index] = hideFlags[i];
					selectedFlagsNew[index] = selectedFlags[i];
					index++;
				}
			}
			setAppend(strings, iconsNew, hideFlagsNew, selectedFlagsNew);
		}
	}

	/**
	 * Удаляет все строки из списка.
	 */
	public final void deleteAll() {
		setAppend(null, null, null, null);
	}

	/**
	 * Возвращает установленный тип списка.
	 * 
	 * @return вид списка.
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * Устанавливает флаг выбора для элемента с индексом elementNum.
	 * 
	 * @param elementNum индекс элемента для которого меняют флаг.
	 * @param b новое значение флага.
	 */
	public final void setSelectedFlag(int elementNum, boolean b) {
		int _totalItem = totalItem;
		if (elementNum >= 0 && elementNum < _totalItem) {
			if (type == GUIChoice.MULTIPLE) {
				selectedFlags[elementNum] = b;
			} else if (type == GUIChoice.EXCLUSIVE) { //только один!!
				for (int i = 0; i < _totalItem; i++) {
					selectedFlags[i] = false;
				}
				selectedFlags[elementNum] = b;
			}
		}
	}

	/**
	 * Возвращает статус выделен или нет.
	 * 
	 * @param elementNum номер элемента.
	 * @return результат.
	 */
	public final boolean isSelected(int elementNum) {
		if ((elementNum >= 0) && (elementNum < size())) {
			return selectedFlags[elementNum];
		} else {
			return false;
		}
	}

	/**
	 * Заменяет элемент, стоящий перед позицией elementNum.
	 * 
	 * @param elementNum позиция, перед которой заменяется элемент.
	 * @param itemPart новый элемент.
	 * @param iconPart иконка нового элемента.
	 */
	public final void insert(int elementNum, String itemPart, Image iconPart) {
		set(elementNum - 1, itemPart, iconPart);
	}

	/**
	 * Отметить состояние элемента с индексом elemnum как b.
	 * 
	 * @param elemnum индекс элемента.
	 * @param b флаг отметки. True - элемент отмечен.
	 */
	public final void setSelectedIndex(int elemnum, boolean b) {
		if (elemnum >= 0 && elemnum < totalItem) {
			// An item outside the shown rows scrolls the window (and the runner) to it, as far as
			// the end allows; the cursor bar then moves to its row.
			if (elemnum < startIndex || elemnum >= startIndex + showItem) {
				startIndex = Math.min(elemnum, totalItem - showItem);
				runnerOffset = startIndex * runnerStep;
				runnerY = (int) runnerOffset;
			}
			cursorPosition = elemnum;
			cursorY = (elemnum - startIndex) * super.itemHeight;
			setSelectedFlag(elemnum, b);
		}
	}
}
