import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase
{
	static int currentIndex = -1;
	static boolean active = false;
	static int tickCount = 0;
	static int stateTime = 0;
	static int menuId;
	static int[] pointBuffer = new int[4];
	static boolean busy;
	static StateData stateData;
	static boolean firstRun = true;
	static int[] touchPoint = new int[2];
	static int selectedItem = -1;
	static int focusedItem = -1;
	static Player[] players = new Player[6];
	static Sprite2[] sprites = new Sprite2[10];
	public static int frameDelay = 40;
	public static int offsetX;
	public static int offsetY;
	static int variant;
	static final int frameLimit;
	static CharByteMapper menuFont;
	static CharByteMapper textFont;
	static CharByteMapper headerFont;
	static int originX;
	static int originY;
	static int layer;
	static int areaWidth;
	static int areaHeight;
	static int columns;
	static int rows;
	static int entryCount;
	static int leftSoftkey;
	static int itemCount;
	public static final int[] colorTable;
	public static final int[] valueTable;
	static Image backBuffer;
	static Graphics gfx;
	static int[] rowBuffer;
	static int waveCount;
	static int[] itemList;
	static int currentState;
	static boolean dirty;
	static String aboutText;
	static short[] aboutLines;
	static int lineHeight;
	static int scrollY;
	static int scrollSpeed;
	static Sprite focusedActor;
	static Sprite mainSprite;
	static String emptyLabel;
	static int comboCount;
	static final int choiceIndex;
	static int bonusPoints;
	static boolean confirmed;
	static char[] charBuffer;
	static int menuIndex2;
	static int arrowOffset;
	static int rowOffset;
	static int inputLength;
	static int cursorCol;
	static int cursorRow;
	static int subPhase;
	static final int[] axisIndexes;
	static final char[][] keyboardLayout;
	static final int keyboardRows;
	static final int keyboardCols;
	static final int[][] levelGrid2;
	static final int[] levelMusic;
	static byte[][] chunkData;
	static Sprite2[] particles;
	static Sprite2[] bullets;
	static Sprite2[] cachedBackdrops;
	static boolean confirmed2;
	static boolean isLoading;
	static MapView gameScene;
	static int pendingAction;
	static int currentLevel;
	static int levelScore;
	static int fadeInTimer;
	static int subPhase2;
	static int levelThreshold;
	static int bestScore;
	static int moveCount;
	static int hintCount;
	static int starCount;
	static int retryCount;
	static int timeLeft;
	static int pageIndex;
	static short[][] levelGrid;
	static int hoverIndex2;
	static int pressIndex;
	static boolean cancelAvailable;
	static boolean altChoice;
	static String dialogText2;
	static int scrollTicks;
	static int lineCount;
	static int scrollOffset2;
	static int scrollPos;
	static int scrollPos2;
	static int lineIndex;
	static String footerText;
	static int lineIndex2;
	static int messageWidth;
	static boolean autoSave;
	static boolean noSelection;
	static int comboTimer;
	static Sprite descSprite;
	static String statusText;
	static Sprite backIcon;
	static boolean hasChosen;
	static int lineUnused;
	static int hoverX;
	static int hoverY;
	static final int[][] levelSizes;
	static int currentStage;
	static int difficulty;
	static int hintCode;
	static int damage;
	static int creditCount;
	static int mapFlag;
	static int exitFlag;
	static Sprite hintSprite;
	static Sprite[] choiceSprites;
	static Sprite dialogMenu;
	static Sprite backSprite;
	static Sprite extraSprite;
	static int menuCursor;
	static String labelText;
	static boolean canExit;

	private static void showMessage(int aId, int aLevelId)
	{
		showTitledMessage(getString(42), getString(aId + aLevelId),
			-1, -1, -1, 0, 3);
		setAnimMode(-1);
		ensureContentHeight(200);
		setStateFlags(8);
		resetFlags();
		setInput(-1, 0, false);
	}

	private static void showCodeMessage(int[] aIds)
	{
		showTitledMessage(getString(aIds[0]), getString(aIds[1]),
			-1, -1, -1, 0, 3);
		setAnimMode(-1);
		ensureContentHeight(200);
		setStateFlags(8);
		resetFlags();
		setInput(-1, 0, false);
	}

	private static void handleScrollInput()
	{

		if (isActionPressed(6))
		{
			clearMenuText();
		}
		else
		{
			if (isActionPressed(1))
			{
				// Holding action 1 makes the text scroll faster upward. The magnitude is capped so
				// scrollSpeed never goes below -14.
				if (GameBase.abs(scrollSpeed - 1) < 15)
				{
					scrollSpeed--;
				}
			}
			else if (isActionPressed(0))
			{
				// Action 0 slows the scroll but never lets scrollSpeed reach 0 or turn positive,
				// so the text keeps moving upward.
				if (scrollSpeed + 1 < 0)
					scrollSpeed++;
			}
		}
	}

	private static void clearMenuText()
	{
		aboutText = null;
		aboutLines = null;
		setScreen(5, 0);
	}

	private static void drawScrollText(Graphics aGraphics)
	{
		final int textYA = GameBase.max(53, scrollY);
		// Lines hidden above the top edge at y 53 are skipped: the first drawn line is how many
		// whole line heights the scroll position sits above that edge. Once scrollY is at or below
		// 53 this is 0.
		final int startLine = (textYA - scrollY) / lineHeight;
		// The last line index is taken from the bottom of the clip area at y 260, so only lines
		// that can reach the visible band are passed to drawLines.
		final int endLine = (260 - scrollY) / lineHeight;
		// When the text starts below the top edge the first line is drawn one line height under
		// scrollY. Otherwise it is aligned to the next line boundary under the edge, e.g.
		// lineHeight 20 and scrollY 13 give 53 + (20 - 40 % 20) = 73.
		final int firstLineY = textYA > 53 ? scrollY + lineHeight :
			textYA
				+ (lineHeight - (53 - scrollY) % lineHeight);

		headerFont.drawString(aGraphics, getString(43),
			120, 10,
			Graphics.TOP | Graphics.HCENTER);

		drawFramedBox(aGraphics, 0, 53, 240, 232, 0, -1627389952);
		aGraphics.setClip(0, 63, 240, 202);

		// scrollSpeed is zero or negative, so adding it moves the text upward or holds it still.
		scrollY += scrollSpeed;
		// restart the scroll once the text has left the view
		if (startLine > aboutLines[0])
		{
			scrollY = 260;
		}
		textFont.setPalette(0);
		textFont.drawLines(aGraphics, aboutText,
			aboutLines, 120,
			firstLineY,
			startLine, endLine - startLine, Graphics.TOP | Graphics.HCENTER,
			-1);
		aGraphics.setClip(0, 0, 240, 320);

	}

	private static void loadAboutText()
	{
		final String aVersion = GameBase.midlet.getAppProperty("MIDlet-Version");

		String text = getString(75);
		// The about string must contain the "{V}" token. If indexOf returns -1, substring throws.
		final int index = text.indexOf("{V}");
		// The token is replaced by the application's MIDlet-Version property.
		StringBuffer buffer = new StringBuffer(5000).append(text.substring(0, index))
			.append(aVersion).append(text.substring(index + 3, text.length()));

		buffer.append('\n');
		// Strings 76 to 109 are appended as extra lines, each preceded by a newline, after a blank
		// line.
		for (int i = 76; i < 110; i++)
		{
			buffer.append('\n').append(getString(i));
		}
		aboutText = buffer.toString();
		aboutLines = textFont.splitLines(aboutText, 240);
		scrollY = 260;
		scrollSpeed = -1;
		// One scrolled line takes the glyph height plus the gap between lines. drawScrollText
		// divides by this value, so it must be nonzero.
		lineHeight = textFont.lineGap + textFont.height;
		setSoftkeys(-1, 24);
	}

	private static boolean isInputEmpty()
	{
		if (comboCount == -1 || emptyLabel == null || emptyLabel.length() == 0)
		{
			return true;
		}
		return false;
	}

	private static void cancelSelection()
	{
		comboCount = -1;
		resetInput();
	}

	private static void saveInputState()
	{
		// The name is stored as exactly 8 chars. Unused slots stay '\0', and a label longer than 8
		// chars would overflow the buffer.
		charBuffer = new char[8];
		emptyLabel.getChars(0, emptyLabel.length(), charBuffer, 0);
		//Saving the char array
		final short[] array = new short[8];
		for (int i = 0; i < 8; i++)
		{
			array[i] = (short) charBuffer[i];
		}
		// The name takes record slot 137 and the selected choice takes slot 153. restoreInputState
		// reads the same slots back.
		writeArray(137, array);
		writeByte(153, (byte) comboCount);
	}

	private static void restoreInputState()
	{
		//Restoring the char array
		final short[] array = (short[]) (readArray(137, 1, 8, -1));
		charBuffer = new char[8];
		for (int i = 0; i < 8; i++)
		{
			charBuffer[i] = (char) array[i];
		}
		// All 8 chars are restored, including any trailing '\0' padding, so emptyLabel keeps
		// length 8 after a restore.
		emptyLabel = new String(charBuffer);
		comboCount = readByte(153);
	}

	private static void initTitleSprite()
	{
		prepareStep(currentIndex);
		switch (currentIndex)
		{
			case 1:
				{
					Sprite2 select = loadSprite("/8", 0, true);
					mainSprite = new Sprite(select, 120, 175);
				}
				break;
			case 2:
				break;
			case 3:
				{
					focusedActor = new Sprite(sprites[5], 0, 0, 0);
				}
				break;
			default:
				break;
		}
	}

	private static void initMenu()
	{
		initEffects();

		mainSprite.sheet.getFrameRect(0, 0, pointBuffer, 0);
		mainSprite.setAnimation(0);

		focusedActor.playAnimation(10, -1);

		arrowOffset = pointBuffer[3];
		mainSprite.sheet.getFrameRect(0, 1, pointBuffer, 0);
		rowOffset = pointBuffer[3];

		menuIndex2 = 0;
		comboCount = 0;
		cursorRow = 0;
		cursorCol = 0;
		textFont.measure("M");
		confirmed = false;
		for (int i = 0; i < 2; i++)
		{
			choiceSprites[i].setPosition(240 * (i + 1) / 3, 290);
		}
	}

	private static void releaseSprites()
	{
		mainSprite = null;
		focusedActor = null;
	}

	private static void resetInput()
	{
		// A cancelled selection (comboCount -1) clears the name before the buffer is refilled from
		// it.
		switch (comboCount)
		{
			case -1:
				emptyLabel = "";
				break;
		}

		charBuffer = new char[8];
		emptyLabel.getChars(0, emptyLabel.length(), charBuffer, 0);
		inputLength = emptyLabel.length();
	}

	private static boolean hasInputChars()
	{
		if (inputLength > 0)
			return true;

		return false;
	}

	private static boolean updateMenuSelection()
	{
		if (!confirmed)
		{
			if (isActionPressed(2))
			{
				menuIndex2--;
			}
			else if (isActionPressed(3))
			{
				menuIndex2++;
			}
			else if (isActionPressed(4)
				|| isActionPressed(5))
			{
				confirmed = true;
				bonusPoints = choiceIndex;
				playSound(19, 1);
			}

			// This wraps the two-way choice, e.g. -1 becomes 1 and 2 becomes 0.
			menuIndex2 = (menuIndex2 + 2) % 2;
			comboCount = menuIndex2;

			choiceSprites[0].setAnimation(menuIndex2 == 0 && confirmed ? 33 : 5);
			choiceSprites[1].setAnimation(menuIndex2 == 1 && confirmed ? 33 : 5);

			focusedActor.setPosition(240 * (menuIndex2 + 1) / 3, 220);
		}
		else
		{
			// After confirmation, bonusPoints counts down one frame at a time. The method reports
			// true only once it reaches zero, which lets the confirm animation play first.
			bonusPoints--;
		}

		if (confirmed && bonusPoints <= 0)
		{
			return true;
		}
		return false;
	}

	private static boolean updateKeyboard()
	{
		boolean done = false;
		// moving the cursor wraps around and skips blank keys
		if (isActionPressed(2))
		{
			cursorCol--;
			// The column is wrapped before indexing, then stepped again while it lands on a blank
			// key. A row made only of blanks would loop forever.
			while (keyboardLayout[cursorRow][cursorCol = (cursorCol + keyboardCols) % keyboardCols] == ' ')
			{
				cursorCol--;
			}
		}
		else if (isActionPressed(3))
		{
			cursorCol++;
			while (keyboardLayout[cursorRow][cursorCol = (cursorCol + keyboardCols) % keyboardCols] == ' ')
			{
				cursorCol++;
			}
		}
		else if (isActionPressed(0))
		{
			cursorRow--;
			// Moving vertically keeps the column and skips rows whose key in that column is blank.
			while (keyboardLayout[cursorRow = (cursorRow + keyboardRows) % keyboardRows][cursorCol] == ' ')
			{
				cursorRow--;
			}
		}
		else if (isActionPressed(1))
		{
			cursorRow++;
			while (keyboardLayout[cursorRow = (cursorRow + keyboardRows) % keyboardRows][cursorCol] == ' ')
			{
				cursorRow++;
			}
		}
		else if (isActionPressed(5))
		{
			if (hasInputChars())
			{
				done = true;
				emptyLabel = new String(charBuffer, 0, inputLength);
			}
		}
		else if (isActionPressed(4))
		{
			final char key = keyboardLayout[cursorRow][cursorCol];
			switch (key)
			{
				case '<':
					// '<' removes the last character and '>' extends the length over a character
					// already in the buffer. The clamp below keeps the length inside 0 and the
					// buffer size.
					inputLength--;
					break;
				case '>':
					inputLength++;
					break;
				default:
					// Once all 8 slots are filled, further letters are ignored without reaching
					// the clamp.
					if (inputLength >= charBuffer.length)
					{
						return false;
					}
					charBuffer[inputLength++] = key;
					break;
			}
		}
		if (inputLength < 0)
		{
			inputLength = 0;
		}
		else if (inputLength >= charBuffer.length)
		{
			inputLength = charBuffer.length;
		}
		return done;
	}

	private static void updateState()
	{
		switch (currentState)
		{
			case 0:
				{
					initMenu();
					currentState = 1;
				}
				break;
			case 1:
				updateEffects();
				if (isActionPressed(6))
				{
					cancelSelection();
					currentState = 3;
					subPhase = 0;
				}
				else if (updateMenuSelection())
				{
					inputLength = 0;
					currentState = 2;
				}
				break;
			case 2:
				updateEffects();
				if (isActionPressed(6))
				{
					// Backing out of name entry restores the saved profile and rebuilds the input
					// buffer from it, then returns to the choice step.
					restoreProfile();
					resetInput();
					confirmed = false;
					currentState = 1;
				}
				else if (updateKeyboard()) //done editing name
				{
					currentState = 3;
					// Difficulty 4 leads to the alternate entry, which also syncs currentStage
					// with currentLevel.
					if (difficulty != 4)
					{
						subPhase = 2;
					}
					else
					{
						subPhase = 1;
					}
				}
				break;

			case 3:
				switch (subPhase)
				{
					case 0:
						enterState(5, 5, 0, 0, false, true);
						break;
					case 2:
						enterState(16, 6, 0, 1, true, false);
						break;

					case 1:
						currentStage = currentLevel;
						enterState(16, 13, 0, 8, true, false);
						break;
				}
				break;
		}
	}

	private static void drawTitle(Graphics aGraphics)
	{
		if (!confirmed)
		{
			focusedActor.paint(aGraphics);
			focusedActor.update();
		}

		menuFont.setPalette(0);
		menuFont.drawString(aGraphics, getString(602), 120, 5,
			Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawKeyboard(Graphics aGraphics, int aRowX, int aRowY)
	{
		drawTiled(aGraphics, 0, aRowY - 10, 240, 110);
		menuFont.setPalette(1);
		for (int i = 0; i < keyboardLayout.length; i++, aRowY += 25)
		{
			int aKeyX = aRowX;
			for (int j = 0; j < keyboardLayout[i].length; j++, aKeyX += 25)
			{
				if (i == cursorRow && j == cursorCol)
				{
					aGraphics.setColor(0x8C9E70);
					aGraphics.drawRect(aKeyX - 6, aRowY - 2, 25, 25);
				}

				switch (keyboardLayout[i][j])
				{
					case '>':
						sprites[5].drawFrame(aGraphics, 157, aKeyX,
							aRowY + menuFont.height, 0);
						break;
					case '<':
						sprites[5].drawFrame(aGraphics, 158, aKeyX,
							aRowY + menuFont.height, 0);
						break;
					default:
						char cCharBuffer = keyboardLayout[i][j];
						menuFont.drawString(aGraphics,
							String.valueOf(cCharBuffer), aKeyX, aRowY, 0);
						break;
				}
			}
		}
	}

	private static void drawInputField(Graphics aGraphics, int aPosX, int aPosY)
	{
		// The cursor blinks, shown during 7 of every 15 ticks.
		final boolean hasCursor = (GameBase.frameCount % 15 > 7);
		final int aPosX2 = aPosX;
		final int aPosY2 = aPosY;
		final String aLabelText = new String(charBuffer, 0, inputLength);
		textFont.measure(aLabelText);
		final int aLabelRowHeight = Sprite2.lastTextWidth();
		textFont.setPalette(2);
		textFont.drawString(aGraphics,
			aLabelText,
			aPosX2, aPosY2, Graphics.TOP | Graphics.HCENTER);
		//to draw the cursor after the typed text
		if (hasCursor && inputLength < 8)
		{
			textFont.drawString(aGraphics, "-",
				aPosX2 + (aLabelRowHeight >> 1), aPosY2,
				(aLabelRowHeight == 0 ? Graphics.HCENTER
					: Graphics.LEFT)
					| Graphics.TOP);
		}
	}

	private static void drawInputScreen(Graphics aGraphics)
	{
		//Drawing keyboard
		drawKeyboard(aGraphics, 10, 200);
		drawInputField(aGraphics,
			120, 175 - rowOffset);
		menuFont.setPalette(0);
		menuFont.drawString(aGraphics, getString(603)
			, 120, 5,
			Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawMainScene(Graphics aGraphics)
	{
		dialogMenu.sheet.drawFrame(aGraphics,
			41, 0,
			0, 0);

		if (confirmed)
		{
			drawEffects(aGraphics);
		}

		dialogMenu.paint(aGraphics);
		dialogMenu.update();

		backSprite.paint(aGraphics);
		backSprite.update();

		mainSprite.paint(aGraphics);
		mainSprite.update();
		// axisIndexes is indexed by menuIndex2, so it needs at least two entries.
		sprites[3].drawFrame(aGraphics, axisIndexes[menuIndex2],
			120,
			175 - arrowOffset,
			0);
		for (int i = 0; i < 2; i++)
		{
			choiceSprites[i].paint(aGraphics);
			choiceSprites[i].update();
		}
	}

	private static void drawCurrentState(Graphics aGraphics)
	{
		drawMainScene(aGraphics);
		switch (currentState)
		{
			case 1:
				drawTitle(aGraphics);
				if (confirmed)
				{
					setSoftkeys(-1, 24);
				}
				else
				{
					setSoftkeys(25, 24);
				}
				break;
			case 2:
				drawInputScreen(aGraphics);
				if (hasInputChars())
				{
					setSoftkeys(651, 24);
				}
				else
				{
					setSoftkeys(-1, 24);
				}
				break;
		}
	}

	static boolean isSelectedFirst()
	{
		if (comboCount == 0)
		{
			return true;
		}
		else
			return false;
	}

	private static void updateGame()
	{
		switch (currentState)
		{
			case 0:
				// This falls through on purpose: the first frame also runs updateStage right after
				// startGame.
				startGame();
			case 1:
				updateStage();
				break;
			case 2:
				updateEndDialog();
				break;
			case 3:
				updateBlocked();
				break;
			case 4:
				updateEnding();
				break;
		}
	}

	private static void drawGame(Graphics aGraphics)
	{
		if (currentState != 4)
		{
			gameScene.paint(aGraphics);
			drawTitleBar(aGraphics);
		}

		switch (currentState)
		{
			case 1:
				drawDescription(aGraphics);
				drawScroll(aGraphics);
				break;
			case 2:
				drawFadeBars(aGraphics);
				break;
			case 4:
				drawTransition(aGraphics);
				textFont.setPalette(0);
				textFont.drawString(aGraphics, wrapText(textFont, getString(601),
					220),
					120, 160,
					Graphics.VCENTER | Graphics.HCENTER);
				if (GameBase.frameCount % 15 > 7)
				{
					textFont.setPalette(1);
					textFont.drawString(aGraphics, getString(29),
						120, 295,
						Graphics.BOTTOM | Graphics.HCENTER);
				}
				textFont.setPalette(0);
				break;
		}

		if (currentState == 1 && gameScene.idle)
		{
			setSoftkeys(hasAnyItems()
				? 40 : -1, 61);
		}
		else
		{
			setSoftkeys(-1, -1);
		}
	}

	private static void loadResources()
	{
		switch (currentIndex)
		{
			case 0:
				allocateLevelArrays();
				loadExtraButton();
				break;

			case 1:
				loadTileSprites();
				break;

			case 2:
				loadBlockSprites();
				break;

			case 3:
				break;
			case 4:
				if (currentState == 1)
				{
					// Stage 5 reuses the assets of stage 4, both here and in loadTileSprites.
					bullets[(currentStage == 5 ? 4 : currentStage)] =
						loadSprite("/11",
							(currentStage == 5 ? 4 : currentStage),
							false);
					bullets[5] = loadSprite("/11",
						5, false);
				}
				break;

			case 5:
				bullets[10] = loadSprite("/11",
					10, false);
				break;

			case 6:
				bullets[11] = loadSprite("/11",
					11, false);
				break;

			case 7:
				switch (currentState)
				{
					case 1:
						if (currentStage == 5)
						{
							cachedBackdrops[0] = loadSprite("/12", 0, true);
						}
						break;

					case 8:
						bullets[13] = loadSprite("/11",
							13, false);
						bullets[14] =
							loadSprite("/11", 14, false);
						break;
					default:
						break;
				}
				break;

			case 8:
				break;

			case 9:
				switch (currentState)
				{
					case 1:
						// The map index and the two start values are derived from currentStage
						// offset by 5. The currentState 8 case uses currentLevel directly.
						gameScene = new MapView(levelSizes[currentStage],
							5 + currentStage,
							5 + currentStage
						);
						break;
					case 8:
						gameScene = new MapView(levelGrid2[currentLevel],
							currentLevel, currentLevel);
						break;
				}
				break;

			case 10:
				gameScene.setView(MapView.startX(currentStage),
					MapView.startY(currentStage));
				break;
			case 11:
				gameScene.initLayout();
				break;
		}
	}

	private static void startGame()
	{
		enterScene2(4, currentLevel, -1, 0, 0, 0);
		resetTransition();
		prepareTitle();
		setScreen(13, 1);
		playSound(levelMusic[currentLevel], 1);
		noSelection = hoverIndex2 == -1 && pressIndex == -1;

		footerText = null;
		scrollPos = 0;
		scrollPos2 = 0;
		comboTimer = -1;

		descSprite = new Sprite(sprites[5], 0, 0, 0);

		backIcon = new Sprite(sprites[8], 0, 0, 0);

		backIcon.playAnimation(81, -1);
	}

	private static void updateStage()
	{
		gameScene.update();
		loadLevelCount2();

		if (gameScene.idle)
		{
			if (hoverIndex2 == 5)
			{
				showCode(altChoice ? 600 : 599);
				queueScreen(13, 3);
				Sprite sprite = gameScene.cursor;
				if (isSelectedFirst())
				{
				}
				sprite.playAnimation(33, -1);
				hoverIndex2 = -1;
				pressIndex = -1;
				cancelAvailable = true;
			}
			else if (autoSave && hasChosen)
			{
				showCode(642);
				autoSave = false;
				hasChosen = false;
				backIcon.playAnimation(82, -1);
			}
			hoverIndex2 = -1;
			pressIndex = -1;
		}

		if (isActionPressed(5)
			&& leftSoftkey == 40)
		{
			exitFlag = 1;
			enterState(10, 8, 0,
				6, false, false);
			return;
		}
		else if (confirmed2)
		{
			// Session.active is set before setMapParams, and pendingAction 0 leads to the state
			// entered by updateEndDialog.
			Session.active = !isChoice(-1);
			setMapParams(difficulty, currentStage, hintCode, creditCount,
				damage, mapFlag);
			pendingAction = 0;
			initFade(computeSelection());
			queueScreen(13, 2);
		}
		else if (isLoading)
		{

			pendingAction = 1;
			initFade(computeSelection());
			queueScreen(13, 2);
		}
	}

	private static void updateEndDialog()
	{
		if (isFadeDone())
		{
			switch (pendingAction)
			{
				case 0:
					enterState(10, 7, 0, 2, true, false);
					break;

				case 2:
					enterState(5, 5, 0, 0, false, true);
					break;

				case 1:
					enterState(16, 13, 0, 8, true, false);
					break;

			}
		}
	}

	private static void updateBlocked()
	{
		gameScene.update();
		if (!isSceneBusy())
		{
			// When altChoice is set and leaving is possible, the ending screen is shown instead of
			// fading back to the menu.
			if (altChoice && canExit)
			{
				queueScreen(13, 4);
				return;
			}
			pendingAction = 2;
			initFade(computeSelection());
			queueScreen(13, 2);
			return;
		}
	}

	private static void updateEnding()
	{
		stepFade();
		if (isActionPressed(4))
		{
			handleSelect();
		}
	}

	static void releaseResources()
	{
		if (bullets != null)
		{
			for (int i = 0; i < bullets.length; i++)
			{
				bullets[i] = null;
			}
			bullets = null;
		}

		if (cachedBackdrops != null)
		{
			for (int i = 0; i < cachedBackdrops.length; i++)
				cachedBackdrops[i] = null;

			cachedBackdrops = null;
		}

		if (particles != null)
		{
			for (int i = 0; i < particles.length; i++)
				particles[i] = null;

			particles = null;
		}

		chunkData = null;
		gameScene = null;
		backBuffer = null;
		gfx = null;
	}

	private static int[] computeSelection()
	{
		int[] rect = new int[4];
		gameScene.cursor.getBounds(rect);
		// This gives the screen-space centre of the cursor bounds. rect[2] and rect[3] are taken
		// as right and bottom edges, and the result collapses to a point.
		rect[0] += (rect[2] - rect[0] >> 1) - gameScene.scrollX;
		rect[1] += (rect[3] - rect[1] >> 1) - gameScene.scrollY;
		rect[2] = rect[0];
		rect[3] = rect[1];
		return rect;
	}

	private static void allocateLevelArrays()
	{
		bullets = new Sprite2[15];
		cachedBackdrops = new Sprite2[3];
		particles = new Sprite2[18];
		chunkData = new byte[18][];
	}

	private static void loadTileSprites()
	{
		// Each stage owns three consecutive slots in particles and chunkData, while the source
		// entries come from the stage whose assets are used.
		final int base = currentStage * 3;
		final int offset = (currentStage == 5 ? 4 : currentStage) * 3;
		for (int i = 0; i < 3; i++)
		{
			particles[base + i] = loadSprite("/9",
				offset + i, i != 1);
			if (i == 1)
			{
				// Only the middle sprite of each stage gets the alpha setting and extra
				// initialisation.
				particles[base + i].setAlpha(0, 102);
				initSprite(particles[base + i]);
			}
		}

		final int chunkOffset = (currentStage == 5 ? 4 : currentStage) * 3;
		// The pack is kept open only while the three chunk entries are read.
		GameBase.openResource("/10");
		for (int i = 0; i < 3; i++)
		{
			chunkData[base + i] = GameBase.readEntry(chunkOffset + i);
		}
		GameBase.closeResource();
	}

	private static void loadBlockSprites()
	{
		bullets[6] = loadSprite("/11",
			6, false);

		bullets[8] = loadSprite("/11", 8, false);
	}

	private static void loadExtraButton()
	{
		bullets[12] = loadSprite("/11", 12,
			false);
		bullets[12].setAlpha(0, 102);
		initSprite(bullets[12]);
	}

	private static void resetTransition()
	{
		confirmed2 = false;
		isLoading = false;
		subPhase2 = -1;
		lineUnused = -1;
	}

	private static void resetGameState()
	{
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				// levelGrid uses -1 as the empty marker for each of its 6 by 10 slots.
				// addLevelEntry fills the first -1 slot.
				levelGrid[i][j] = -1;
			}
		}
		autoSave = true;
		currentLevel = 2;
		fadeInTimer = 3;
		currentStage = currentLevel;
		hoverIndex2 = -1;
		pressIndex = -1;
		cancelAvailable = false;
		altChoice = false;
		hasChosen = false;
		hoverX = -1;
		hoverY = -1;
	}

	private static void saveGameState()
	{
		// The keys and widths here must match loadGameState exactly.
		writeByte(135, (byte) (autoSave ? 1 : 0));
		writeByte(8, (byte) currentLevel);
		writeShort(9, (short) fadeInTimer);
		writeArray(11, levelGrid);
		writeShort(131, (short) hoverIndex2);
		writeShort(133, (short) pressIndex);
		writeByte(6, (byte) (cancelAvailable ? 1 : 0));
		writeByte(7, (byte) (altChoice ? 1 : 0));
		// hoverX is saved as a byte, so values outside the byte range do not round-trip. readByte
		// then returns the truncated value.
		writeByte(3, (byte) hoverX);
		writeShort(4, (short) hoverY);
	}

	private static void loadGameState()
	{
		autoSave = readByte(135) > 0;

		currentLevel = readByte(8);

		fadeInTimer = readShort(9);
		levelGrid = (short[][]) (readArray(11,
			4,
			6, 10));

		currentStage = currentLevel;
		hoverIndex2 = (readShort(131));
		pressIndex = (readShort(133));
		cancelAvailable = readByte(6) > 0;
		altChoice = readByte(7) > 0;
		hoverX = readByte(3);
		hoverY = readShort(4);
	}

	static void updateLevelState(int arg)
	{
		if (isChoice(-1))
		{
			pageIndex = 2;
		}
		else if (arg >= levelThreshold)
		{
			pageIndex = 0;
		}
		else
		{
			pageIndex = 1;
		}
	}

	static void setSelection(int id, int value)
	{
		addLevelEntry(id, value);
		hoverIndex2 = id;
		pressIndex = value;
	}

	static void addLevelEntry(int id, int value)
	{
		//store the value in the first free slot
		for (int i = 0; i < 10; i++)
		{
			if (levelGrid[id][i] == -1)
			{
				levelGrid[id][i] = (short) value;
				break;
			}
		}
	}

	static boolean hasLevelEntry(int id, int value)
	{
		for (int i = 0; i < 10; i++)
		{
			// The value is narrowed to short, as when stored, so it matches what addLevelEntry
			// wrote.
			if (levelGrid[id][i] == (short) value)
			{
				return true;
			}
		}
		return false;
	}

	private static void prepareTitle()
	{
		dialogText2 = loadWrappedText(currentLevel);
		textFont.measure(dialogText2);
		// The title bar box is the text width and height plus 10 pixels of padding, centred around
		// y 13.
		scrollTicks = Sprite2.lastTextWidth() + 10;
		lineCount = textFont.height + 10;
	}

	private static void drawTitleBar(Graphics aGraphics)
	{
		drawTiled(aGraphics, 240 - scrollTicks >> 1,
			13 - (lineCount >> 1), scrollTicks, lineCount);

		textFont.setPalette(2);
		textFont.drawString(aGraphics, dialogText2,
			120,
			13,
			Graphics.VCENTER | Graphics.HCENTER);
	}

	static void setMessages(String text, String message)
	{
		textFont.measure(text);
		labelText = message;
		footerText = text;
		lineIndex = 0;
		if (labelText != null)
		{
			textFont.measure(labelText);
			lineIndex2 = Sprite2.lastTextWidth();
		}

		messageWidth = 240;

		scrollPos2 = 40;
		// The scroll step is 5 pixels per tick in the direction of scrollPos2, or 0 when already
		// there.
		scrollOffset2 = (scrollPos2 - scrollPos > 0 ? 1
			: (scrollPos2 - scrollPos == 0 ? 0 : -1)) * 5;
	}

	static void clearMessages()
	{
		labelText = null;
		footerText = null;
		scrollPos2 = 0;
		// This scrolls back toward 0 using the same sign-times-5 step as setMessages.
		scrollOffset2 = (scrollPos2 - scrollPos > 0 ? 1
			: (scrollPos2 - scrollPos == 0 ? 0 : -1)) * 5;
	}
}
