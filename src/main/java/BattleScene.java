import javax.microedition.lcdui.Graphics;

abstract class BattleScene {
	static final int holdFrames = 40;

	static final int defaultPeriod = 20;
	static int cost;
	static int scale;
	static int tableOffset;
	static int messageX;
	static int messageWidth;
	static int messageTimer = -1;
	static String message;

	static int[] popupTimers = new int[15];
	static int[] popupValues = new int[15];
	static int[] popupX = new int[15];
	static int[] popupY = new int[15];

	static Sprite2[] frameSets;
	static Sprite[] sprites;

	static boolean ready;
	static boolean stageDone;
	static int tick;
	static int elapsed;
	static int finalRank;
	static int shownRank;
	static int round;

	static int retries;
	static int phase;
	static int introFrames;
	static int[] roundScores;
	static int subState;
	static int[] offsets;
	static int counter;
	static int mode;
	static int stageId;
	static int cellIndex = -1;
	static int cooldown;
	static int coins;
	static int pendingIndex = -1;
	static int textStyle;
	static int dialogState;
	static int textId = -1;
	static int dialogTimer;
	static int queueSize;
	static int queueIndex;
	static int progress;
	static int total;
	static int sliderPos;
	static int barWidth;
	static int hintWidth;
	static int boxWidth;
	static int boxHeight;
	static int boxLeft;
	static int boxRight;
	static int boxX;
	static int boxVelocity;
	static Sprite2 backdrop;
	static String dialogText;
	static Sprite[] dialogSprites;
	static String[] dialogLines;
	static int[] lineWidths;
	static int[] lineX;
	static int[] lineY;
	static int[] lineSpeed;
	static int[] lineTarget;
	static int[] choices;
	static int[] queue;
	static int[] barX;
	static String bonusText;
	static Sprite[] barSprites;
	static String hintText;
	static String boxTitle;
	static String popupText;
	static boolean skipIntro;
	static boolean effectsActive;
	static Sprite[] effectSprites;
	static int[][][] anchors;
	// Sound per stage and cell: {sound id, extra value}, null where no sound plays
	static final int[][][] effectTable = new int[][][] { { null, new int[] { 11, 1 }, null,
			new int[] { 11, 1 }, new int[] { 11, 1 } }, { new int[] { 11, 1 }, null, null, null, null },
			{ null, null, null, null, new int[] { 15, 6 } }, { new int[] { 14, 4 }, new int[] { 14, 4 },
					new int[] { 14, 4 }, null, new int[] { 14, 4 } },
			{ null, null, new int[] { 15, 6 }, null, new int[] { 15, 6 } }, { null, null, null, null, new int[] { 10, 0 } },
			{ null, null, new int[] { 14, 4 }, new int[] { 15, 6 }, null },
			{ new int[] { 17, 7 }, new int[] { 16, 5 }, null, null, null },
			{ new int[] { 12, 2 }, new int[] { 12, 2 }, null, null, new int[] { 12, 2 } },
			{ null, null, null, new int[] { 13, 3 }, null }, { new int[] { 11, 1 }, null, new int[] { 11, 1 }, null, null },
			{ null, null, null, new int[] { 13, 3 }, null },
			{ null, new int[] { 12, 2 }, new int[] { 12, 2 }, new int[] { 12, 2 }, null },
			{ new int[] { 12, 2 }, null, null, new int[] { 12, 2 }, null } };
	static boolean hasPrompt;
	static boolean highlighted;
	static Sprite previewSprite;
	static String title;
	static short[] titleBuffer;
	static boolean soundPlayed;
	static boolean muted;

	public abstract void loadAssetStep();

	void setupCell() {
		choices = null;

	}

	void onFire() {
	}

	Sprite2 getFrame(int frameIndex) {
		return frameSets[frameIndex];
	}

	public abstract void update();

	public abstract void render(Graphics graphics);

	public abstract void unload();

	void drawOverlay(Graphics canvas, int x, int y) {
	}

	boolean isOverlayReady() {
		return false;
	}

	static void playCellSound() {
		int[] cellInfo = effectTable[stageId][cellIndex];
		if (cellInfo == null) {
			return;
		}
		GameScreen.stopSound(0);
		GameScreen.playSound(cellInfo[0], 1);
	}

	static boolean isMode(int mode) {
		if (BattleScene.mode == mode) {
			return true;
		}
		return false;
	}

	static void allocate(int spriteCount) {
		frameSets = null;
		sprites = null;
		frameSets = new Sprite2[spriteCount];
		sprites = new Sprite[spriteCount];
		GameScreen.scene.setupCell();
		computeTableOffset();
		loadBackdrop();
	}

	static void computeTableOffset() {
		int rowCount = 3;
		switch (stageId) {
		case 1:
			rowCount = 33;
			break;
		case 0:
			rowCount = 9;
			break;
		case 2:
			rowCount = 24;
			break;
		case 9:
			rowCount = 9;
			break;
		case 6:
			rowCount = 9;
			break;
		case 4:
			rowCount = 6;
			break;
		case 5:
			rowCount = 6;
			break;
		case 7:
			rowCount = 6;
			break;
		case 10:
			rowCount = 3;
			break;
		case 13:
			rowCount = 0;
			break;
		case 8:
			rowCount = 6;
			break;
		case 11:
			rowCount = 6;
			break;
		}
		tableOffset = rowCount / 3 * scale;
	}

	static void clearSprites() {
		if (frameSets != null) {
			for (int i = 0; i < frameSets.length; i++) {
				frameSets[i] = null;
			}
		}
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
		}
	}

	static void releaseResources() {
		clearSprites();
		releaseDialog();
		releaseBackdrop();
		roundScores = null;
		offsets = null;
		previewSprite = null;
		barSprites = null;
		barX = null;
		title = null;
		titleBuffer = null;
		releaseEffects();
		releaseAnchors();
	}

	static void resetState() {
		counter = 0;
		tick = 0;
		elapsed = 0;
		ready = false;
		stageDone = false;
		finalRank = -1;
		clearPopups();
		resetDialog();
		GameScreen.setRangeWithSpeed(160, 40, 80, 8);
		coins = 0;
		GameScreen.resetLayers();
	}

	static void enterStage(int roundCount) {
		shownRank = 0;
		stageDone = false;
		round = 0;
		retries = 0;
		roundScores = new int[roundCount];
		queue = new int[5];
		for (int i = 0; i < 5; i++) {
			queue[i] = -1;
		}
		queueSize = 0;
		previewSprite = new Sprite(GameScreen.sprites[8], 0, 0, 0);
		if (skipIntro) {
			GameScreen.showPrompt(
					GameScreen.buildObjectiveText(stageId, GameScreen.choice, GameScreen.bestScore, GameScreen.ammoCount));
			GameScreen.resetMessageColor();
		}
		allocateDialog();
		allocateEffects();
		loadAnchors();
	}

	static void setMessage(String text) {
		message = text;
		GameScreen.dialogMenu.measure(message);
		messageWidth = Sprite2.width;
		messageX = -(messageWidth >> 1);
		messageTimer = -1;
	}

	static boolean updateMessage() {
		if (tick == 0) {
			String text = null;
			switch (stageId) {
			case 7:
			case 0:
				text = new StringBuffer().append(GameScreen.getString(113)).append(" ").append(round + 1).toString();
				break;
			default:
				text = GameScreen.getString(576);
				break;
			}
			setMessage(text);
			GameScreen.playSound(35, 1);
		} else if (tick == 30) {
			setMessage(GameScreen.getString(112));
			GameScreen.playSound(34, 1);
		}
		if (messageX > 120 && messageTimer == -1) {
			messageX = 120;
			messageTimer = 15;
		} else if (messageX == 120 && messageTimer > 0) {
			messageTimer--;
		} else {
			messageX += 40;
		}
		if (tick == 60) {
			GameScreen.setRangeWithSpeed(160, 80, 0, 16);
		}
		if (tick++ > 60 && GameScreen.isAtTarget()) {
			return true;
		}
		return false;
	}

	static void drawMessage(Graphics canvas) {
		if (skipIntro) {
			return;
		}
		GameScreen.drawScrollBox(canvas);
		GameScreen.dialogMenu.setPalette(1);
		GameScreen.dialogMenu.drawString(canvas, message, messageX, 160, 3);
	}

	static void startTitle(int labelId, int rank) {
		if (GameScreen.isLocked && GameScreen.debugValues[7] != -1) {
			rank = GameScreen.debugValues[7];
		}
		setFinalRank(rank);
		tick = 0;
		title = GameScreen.getString(labelId);
		if (title != null) {
			titleBuffer = new short[250];
			short[] wrapped = GameScreen.dialogMenu.wrap(title, 240);
			System.arraycopy(wrapped, 0, titleBuffer, 0, titleBuffer.length);
		}
		messageX = 0;
		GameScreen.setRangeWithSpeed(160, 40, 80, 8);
		subState = 0;
		GameScreen.queueScreen(7, 4);
		soundPlayed = false;
		GameScreen.resetLayers();
	}

	static boolean updateIntro() {
		if (!isIdle()) {
			return false;
		}
		if (!soundPlayed) {
			GameScreen.stopSound(1);
			GameScreen.playSound(61, 1);
			soundPlayed = true;
		}
		boolean done = false;
		switch (subState) {
		case 0:
			if (messageX < 120) {
				break;
			}
			if (messageX >= 120) {
				messageX = 120;
				if (++tick > holdFrames) {
					subState = 1;
					return done;
				}
			}
			return done;
		case 1:
			if (messageX > 360) {
				if (tick > 0) {
					tick = 0;
					GameScreen.setRangeWithSpeed(160, 80, 0, 16);
					return done;
				}
				if (GameScreen.isAtTarget()) {
					GameScreen.clearRange();
					done = true;
				}
				return done;
			}
			break;
		default:
			return done;
		}
		messageX += 40;
		return done;
	}

	static void drawTitle(Graphics canvas) {
		if (!isIdle()) {
			return;
		}
		GameScreen.drawScrollBox(canvas);
		GameScreen.dialogMenu.setPalette(1);
		GameScreen.dialogMenu.drawWrapped(canvas, title, titleBuffer, messageX, 160, 0, -1, 3, -1);
	}

	static void setFinalRank(int levelValue) {
		finalRank = levelValue;
	}

	static void showDialog(int textIndex, int style) {
		if (!isIdle() && textStyle == 0) {
			return;
		}
		textId = textIndex;
		dialogText = GameScreen.getString(textIndex);
		textStyle = style;
		GameScreen.dialogMenu.measure(dialogText);
		int textWidth = Sprite2.width;
		int centerX = 240 - textWidth >> 1;
		if (textStyle == 0) {
			int splitAt;
			if ((splitAt = dialogText.indexOf(32)) != -1) {
				dialogLines[0] = dialogText.substring(0, splitAt);
				dialogLines[1] = dialogText.substring(splitAt + 1, dialogText.length());
				for (int i = 0; i < 2; i++) {
					GameScreen.dialogMenu.measure(dialogLines[i]);
					lineWidths[i] = Sprite2.width;
				}
				lineTarget[0] = centerX;
				lineTarget[1] = centerX + textWidth;
				lineX[0] = 0 - lineWidths[0];
				lineX[1] = 240 + lineWidths[1];
			} else {
				dialogLines[0] = null;
				dialogLines[1] = dialogText;
				lineWidths[0] = 0;
				lineWidths[1] = textWidth;
				lineTarget[0] = 0;
				lineTarget[1] = centerX + textWidth;
				lineX[0] = 0;
				lineX[1] = 240 + lineWidths[1];
			}
			for (int i = 0; i < 2; i++) {
				lineSpeed[i] = (lineTarget[i] - lineX[i]) / 5;
				lineY[i] = 160;
			}
			dialogSprites[0].setSequence(0, -1);
			dialogSprites[1].setSequence(1, -1);
		} else if (textStyle == 1) {
			dialogLines[0] = null;
			lineWidths[0] = 0;
			lineX[0] = 0;
			lineY[0] = 0;
			lineTarget[0] = 0;
			lineSpeed[0] = 0;
			dialogLines[1] = dialogText;
			lineWidths[1] = textWidth;
			lineX[1] = 240 + textWidth;
			lineY[1] = 160;
			lineTarget[1] = -90;
			lineSpeed[1] = -20;
			dialogSprites[0].setSequence(-1, -1);
			dialogSprites[1].setSequence(1, -1);
		}
		dialogState = 1;
	}

	static void updateDialog() {
		switch (dialogState) {
		case 0:
			return;
		case 1:
			for (int i = 0; i < 2; i++) {
				if (lineX[i] + lineSpeed[i] >= lineTarget[i] && lineSpeed[i] >= 0
						|| lineX[i] + lineSpeed[i] < lineTarget[i] && lineSpeed[i] < 0) {
					lineX[i] = lineTarget[i];
				} else {
					lineX[i] += lineSpeed[i];
				}
			}
			if (lineX[0] == lineTarget[0] && lineX[1] == lineTarget[1]) {
				if (textStyle == 0) {
					dialogTimer = 10;
					dialogState = 2;
					return;
				} else if (textStyle == 1) {
					resetDialog();
					return;
				}
			}
			return;
		case 2:
			if (dialogTimer-- > 0) {
				return;
			}
			dialogState = 3;
			return;
		case 3:
			for (int i = 0; i < 2; i++) {
				lineY[i] -= 20;
			}
			if (lineY[0] < -10 && lineY[1] < -10) {
				resetDialog();
			}
			return;
		}
	}

	static void drawDialog(Graphics canvas) {
		if (dialogState == 0) {
			return;
		}
		int style = 2;
		if (dialogState == 2 && dialogTimer % 4 > 2) {
			style = 3;
		}
		GameScreen.dialogMenu.setPalette(style);
		for (int i = 0; i < 2; i++) {
			if (dialogLines[i] != null) {
				GameScreen.dialogMenu.drawString(canvas, dialogLines[i], lineX[i], lineY[i], 2 | (i == 0 ? 4 : 8));
				if (dialogState == 1) {
					dialogSprites[i].setPosition(lineX[i], lineY[i]);
					dialogSprites[i].draw(canvas);
					dialogSprites[i].update();
				}
			}
		}
		GameScreen.dialogMenu.setPalette(0);
	}

	static int mapResultCode(int itemType, int resultIndex) {
		if (itemType == 1 && resultIndex == 7) {
			return 14;
		} else if (itemType == 1 && resultIndex == 0) {
			return 16;
		} else if (itemType == 3 && resultIndex == 6) {
			return 15;
		} else if (itemType == 4 || itemType == 1) {
			if (resultIndex == 3) {
				return 665;
			}
		} else if (itemType == 0 || itemType == 2) {
			if (resultIndex == 3) {
				return 666;
			}
		}
		return 0 + resultIndex;
	}

	static int currentChoiceIndex() {
		int index = 0;
		if (choices == null) {
			return -1;
		}
		switch (mode) {
		case 0:
		case 2:
			index = finalRank - 2;
			break;
		default:
			index = -1;
			break;
		}
		if (index < 0) {
			return -1;
		}
		return index % choices.length;
	}

	static void buildQueue() {
		if (isMode(3) || isMode(1)) {
			queueSize = 0;
			return;
		}
		if (stageId == 8 && choices != null) {
			for (int i = 0; i < choices.length; i++) {
				if (choices[i] != -1) {
					queue[queueSize++] = choices[i];
				}
			}
		} else if (isMode(4)) {
			if (GameScreen.sceneState == 0 && GameScreen.ammoCount != GameScreen.currentLevel
					&& GameScreen.heatLevel != -1) {
				queue[queueSize++] = GameScreen.heatLevel;
			}
			if (finalRank == 3) {
				if (GameScreen.altChoice && GameScreen.clearFlag != -1) {
					queue[queueSize++] = GameScreen.clearFlag;
				} else if (!GameScreen.altChoice && GameScreen.energy != -1) {
					queue[queueSize++] = GameScreen.energy;
				}
			}
		} else if (choices != null) {
			int index = currentChoiceIndex();
			if (index < 0) {
				return;
			}
			queue[queueSize++] = choices[index];
		}
	}

	static int sumRoundScores() {
		total = 0;
		for (int i = 0; i < roundScores.length; i++) {
			total += roundScores[i];
		}
		return total;
	}

	static void announceRank(int option) {
		if (option == shownRank) {
			return;
		}
		int label = 116 + option;
		int style = 1;
		if (mode == 4 && !GameScreen.isChoice(-1) && option >= GameScreen.bestScore
				&& shownRank < GameScreen.bestScore) {
			label = 641;
			style = 0;
		}
		showDialog(label, style);
		if (stageId != 3 || Settings.playMode != 0) {
			GameScreen.stopSound(1);
			GameScreen.playSound(40, 1);
		}
		shownRank = option;
	}

	static void allocateEffects() {
		effectsActive = true;
		effectSprites = new Sprite[5];
		for (int i = 0; i < 5; i++) {
			effectSprites[i] = new Sprite(GameScreen.sprites[2], 0, 0, 2);
		}
	}

	static void releaseEffects() {
		effectSprites = null;
	}

	static void drawEffects(Graphics canvas) {
		if (!effectsActive || GameScreen.hasStateFlag() || GameScreen.currentState != 3
				|| (stageId == 7 && BattleScene2.paused)) {
			return;
		}
		for (int i = 0; i < 5; i++) {
			effectSprites[i].draw(canvas);
			effectSprites[i].update();
		}
	}

	static void spawnEffect(int index) {
		placeEffect(index, -1, 0, 0);
	}

	static void spawnEffectAt(int effectIndex, int frameIndex) {
		placeEffect(effectIndex, frameIndex, -240, -320);
	}

	static void placeEffect(int effectIndex, int frameIndex, int x, int y) {
		effectSprites[effectIndex].setSequence(frameIndex, -1);
		effectSprites[effectIndex].setPosition(x, y);
	}

	static void moveEffect(int index, int x, int y) {
		effectSprites[index].setPosition(x, y);
	}

	static boolean isEffectDone(int index) {
		if (effectSprites[index].sequence == -1) {
			return true;
		}
		return false;
	}

	static boolean allEffectsDone() {
		for (int i = 0; i < 5; i++) {
			if (effectSprites[i].sequence != -1) {
				return false;
			}
		}
		return true;
	}

	static void stopEffects() {
		for (int i = 0; i < 5; i++) {
			spawnEffect(i);
		}
		effectsActive = false;
	}

	static void loadAnchors() {
		anchors = new int[6][2][2];
		for (int index = 0; index < 6; ++index) {
			for (int corner = 0; corner < 2; ++corner) {
				GameScreen.clearRect(GameScreen.pointBuffer);
				GameScreen.sprites[1].getPartRect(30 + index, corner, GameScreen.pointBuffer, 0);
				anchors[index][corner][0] = GameScreen.pointBuffer[0];
				anchors[index][corner][1] = GameScreen.pointBuffer[1];
			}
		}
	}

	static void releaseAnchors() {
		anchors = null;
	}

	static void drawOption(Graphics canvas, int frameIndex, int value1, int digits1, int value2, int digits2) {
		if (GameScreen.currentState == 5 || GameScreen.currentState == 8 || frameIndex == -1) {
			return;
		}
		int frame = frameIndex;

		int blink = frameIndex == 30 || frame == 34 ? (elapsed < 200 ? 1 : 0) : 0;
		int blinking;
		if ((blinking = GameScreen.defenderId != 0 && blink != 0 ? 1 : 0) != 0
				&& GameBase.frameCount % 5 > 2) {
			frame = frame == 30 ? 37 : 39;
		}
		GameScreen.sprites[1].drawFrame(canvas, frame, 0, 0, 0);
		GameScreen.setSpacing(2);
		if (value1 >= 0) {
			GameScreen.drawTextRow(canvas, value1, digits1, anchors[frameIndex - 30][0][0], anchors[frameIndex - 30][0][1],
					true, true);
		}
		if (value2 >= 0) {
			GameScreen.drawTextRow(canvas, value2, digits2, anchors[frameIndex - 30][1][0], anchors[frameIndex - 30][1][1],
					true, false);
		}
	}

	static void loadBackdrop() {
		backdrop = GameScreen.loadSprite("/11", 12, false);
		backdrop.setAlpha(0, 102);
		GameScreen.initSprite(backdrop);
	}

	static void releaseBackdrop() {
		backdrop = null;
	}

	static void drawBlinkText(Graphics canvas, int x, int y, int period) {
		if (tick % period >= period >> 1) {
			return;
		}
		GameScreen.bodyBox.setPalette(1);
		GameScreen.bodyBox.drawString(canvas, GameScreen.getString(29), x, y, 33);
		GameScreen.bodyBox.setPalette(0);
	}

	static void drawBlink(Graphics canvas, int x, int y) {
		drawBlinkText(canvas, x, y, defaultPeriod);
	}

	static int findSegment(int value, int[] segmentEdges) {
		int segment = 0;
		progress = 0;
		for (int i = 0; i < 4; i++) {
			if (value >= segmentEdges[i]) {
				segment = i;
			}
		}
		if (segment == 3) {
			progress = 100;
		} else {
			progress = segment * 100 / 3 + 33 * (value - segmentEdges[segment])
					/ (segmentEdges[segment + 1] - segmentEdges[segment]);
		}
		if (progress > 100) {
			progress = 100;
		} else if (progress < 0) {
			progress = 0;
		}
		return segment;
	}

	static void addPopup(int value, int x, int y) {
		int slot;
		if ((slot = GameScreen.indexOf(popupTimers, 0)) == -1) {
			return;
		}
		GameScreen.headerBox.measure(new StringBuffer().append("+").append(String.valueOf(value)).toString());
		int halfWidth = Sprite2.width >> 1;
		int halfHeight = Sprite2.height >> 1;
		if (x < halfWidth) {
			x = halfWidth;
		} else if (x + halfWidth > 240) {
			x = 240 - halfWidth;
		}
		if (y - 30 < halfHeight) {
			y = halfHeight - -30;
		} else if (y > 320) {
			y = 320;
		}
		popupTimers[slot] = 15;
		popupValues[slot] = value;
		popupX[slot] = x;
		popupY[slot] = y;
		if (value > 0) {
			GameScreen.digitBlinkTimer = 30;
		}
	}

	static void drawPopups(Graphics canvas) {
		int savedStyle = GameScreen.headerBox.currentPalette;
		for (int i = 0; i < 15; i++) {
			if (popupTimers[i] > 0) {
				StringBuffer text = new StringBuffer(20);
				if (popupValues[i] >= 0) {
					GameScreen.headerBox.setPalette(1);
					text.append("+");
				} else {
					text.append("-");
					GameScreen.headerBox.setPalette(3);
				}
				text.append(GameScreen.formatThousands(popupValues[i] < 0 ? -popupValues[i] : popupValues[i]));
				GameScreen.headerBox.drawString(canvas, text.toString(), popupX[i], -15 + popupY[i], 3);
				popupTimers[i]--;
				popupY[i]--;
			}
		}
		GameScreen.headerBox.setPalette(savedStyle);
	}

	static int coinReward(int rank) {
		int amount = 0;
		if (stageId == 12) {
			amount = Config.scoreTotal;
		} else {
			switch (rank) {
			case 0:
				amount = 2;
				break;
			case 1:
				amount = 5;
				break;
			case 2:
				amount = 20;
				break;
			case 3:
				amount = 30;
				break;
			default:
				amount = 2;
				break;
			}
		}
		return amount;
	}

	static void awardCoins() {
		if (isMode(1)) {
			coins = 0;
			return;
		}
		GameScreen.addScore(0, coinReward(finalRank), false);
	}

	static void drawHud(Graphics canvas) {
		if (GameScreen.currentState != 3) {
			GameScreen.setSoftkeys(-1, -1);
			return;
		}
		GameScreen.setSoftkeys((isMode(0) || isMode(2)) && GameScreen.pathNodes != null ? 23 : -1, 61);
	}

	static boolean isIdle() {
		if (dialogState == 0) {
			return true;
		}
		return false;
	}

	static void allocateDialog() {
		dialogLines = new String[2];
		lineWidths = new int[2];
		lineX = new int[2];
		lineY = new int[2];
		lineSpeed = new int[2];
		lineTarget = new int[2];
		dialogSprites = new Sprite[2];
		for (int i = 0; i < 2; i++) {
			dialogSprites[i] = new Sprite(GameScreen.sprites[4], 0, 0, 2);
		}
	}

	static void releaseDialog() {
		dialogLines = null;
		lineWidths = null;
		lineX = null;
		lineY = null;
		lineSpeed = null;
		lineTarget = null;
		dialogSprites = null;
	}

	static void resetDialog() {
		for (int i = 0; i < 2; i++) {
			dialogLines[i] = null;
			lineWidths[i] = 0;
			lineX[i] = 0;
			lineY[i] = 0;
			lineSpeed[i] = 0;
			lineTarget[i] = 0;
			dialogSprites[i].setSequence(-1, -1);
		}
		textId = -1;
		dialogText = null;
		dialogState = 0;
	}

	static void prepareMode() {
		switch (mode) {
		case 4:
			GameScreen.computeScore();
			GameScreen.updateLevelState(finalRank);
			GameScreen.updateHover();
			break;
		}
	}

	static void initPhase() {
		introFrames = 100;
		tick = 0;
		highlighted = false;
		GameScreen.initEffects();
		prepareMode();
		awardCoins();
		buildQueue();
		selectPrompt();
		initBarPhase();
	}

	static void selectPrompt() {
		GameScreen.stopSound(0);
		if (stageId == 13) {
			GameScreen.playSound(19, 1);
			return;
		}
		if (mode == 4 && GameScreen.sceneState != 2) {
			if (GameScreen.sceneState == 0) {
				GameScreen.playSound(19, 1);
				return;
			}
			if (GameScreen.sceneState != 1) {
				return;
			}
		} else if (finalRank >= 2) {
			GameScreen.playSound(19, 1);
			return;
		}
		GameScreen.playSound(8, 1);
	}

	static boolean updatePhase() {
		GameScreen.updateEffects();
		boolean done = false;
		if (!GameScreen.isAtTarget() && phase != 2) {
			return false;
		}
		tick++;
		switch (phase) {
		case 0:
			updateStartWait();
			break;
		case 2:
			updateBar();
			break;
		case 3:
			updateQueue();
			break;
		case 5:
			done = isQueueDone();
			break;
		case 4:
			updateResultWait();
			break;
		}
		return done;
	}

	static void drawPhase(Graphics canvas) {
		GameScreen.paintFrame(canvas, highlighted);
		GameScreen.drawScrollBox(canvas);
		if (!GameScreen.atTarget && phase != 2) {
			return;
		}
		switch (phase) {
		case 0:
			drawRewards(canvas);
			if (tick > introFrames) {
				drawBlink(canvas, 120, 310);
			}
			break;
		case 3:
			drawQueuedItem(canvas);
			drawBlink(canvas, 120, 310);
			break;
		case 4:
			drawResultText(canvas);
			drawBlink(canvas, 120, 310);
			break;
		case 2:
			drawBar(canvas);
			drawBlink(canvas, 120, 310);
			break;
		}
	}

	static void initBarPhase() {
		Sprite cursor = GameScreen.cursorSprite;
		if (GameScreen.isSelectedFirst()) {
		}
		cursor.setSequence(5, -1);
		barWidth = GameScreen.sprites[5].getFrameWidth(148);
		barSprites = new Sprite[4];
		barX = new int[4];
		hintText = GameScreen.getString(632);
		GameScreen.bodyBox.measure(hintText);
		hintWidth = Sprite2.width;
		for (int i = 0; i < 4; i++) {
			barSprites[i] = new Sprite(GameScreen.sprites[5], 0, 0, 0);
			barX[i] = (240 - barWidth >> 1) + i * barWidth / 3;
		}
		sliderPos = 0;
		GameScreen.setRange(160, -1, -1);
		GameScreen.dialogMenu.measure(GameScreen.getString(114));
		int w = Sprite2.width;
		boxTitle = GameScreen.getString(637 + finalRank);
		GameScreen.headerBox.measure(boxTitle);
		w = Math.max(w, Sprite2.width);
		boxWidth = w + 10 > 140 ? w + 10 : 140;
		boxLeft = -(boxWidth >> 1);
		boxRight = 240 + (boxWidth >> 1);
		boxHeight = 70;
		boxX = boxLeft;
		boxVelocity = 0;
		phase = 2;
	}

	static void updateBar() {
		if (GameScreen.isActionPressed(4)) {
			if (sliderPos != progress) {
				sliderPos = progress;
			} else if (boxVelocity == 0 && boxX == 120) {
				boxVelocity = 30;
			}
		} else {
			sliderPos++;
			sliderPos = sliderPos > progress ? progress : sliderPos < 0 ? 0 : sliderPos;
			if (sliderPos == progress) {
				if (mode == 4 && GameScreen.sceneState == 0
						|| mode == 4 && GameScreen.sceneState == 2 && finalRank > 1 || mode != 4 && finalRank > 1) {
					highlighted = true;
					Sprite cursor = GameScreen.cursorSprite;
					if (GameScreen.isSelectedFirst()) {
					}
					cursor.setSequence(33, -1);
				} else {
					highlighted = false;
					Sprite cursor = GameScreen.cursorSprite;
					if (GameScreen.isSelectedFirst()) {
					}
					cursor.setSequence(18, -1);
				}
				if (boxVelocity == 0 && boxX == boxLeft) {
					boxVelocity = 30;
				} else if (boxX < 120) {
					if (boxX + boxVelocity >= 120 && boxVelocity >= 0 || boxX + boxVelocity < 120 && boxVelocity < 0) {
						boxX = 120;
					} else {
						boxX += boxVelocity;
					}
					if (boxX == 120) {
						boxVelocity = 0;
					}
				} else {
					if (boxX + boxVelocity >= boxRight && boxVelocity >= 0
							|| boxX + boxVelocity < boxRight && boxVelocity < 0) {
						boxX = boxRight;
					} else {
						boxX += boxVelocity;
					}
					if (boxX == boxRight) {
						if (isMode(4)) {
							beginResult();
						} else {
							endBar();
						}
					}
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			barSprites[i].setPosition(barX[i], 30);
			// the last segment has no upper bound
			if (sliderPos >= i * 100 / 3 && sliderPos < (i + 1 == 4 ? 268435455 : i + 1) * 100 / 3) {
				barSprites[i].setSequence(54 + i, -1);
			} else {
				barSprites[i].setSequence(50 + i, -1);
			}
		}
	}

	static void endBar() {
		GameScreen.setRange(160, 0, 120);
		if (coins > 0) {
			GameScreen.playSound(41, 1);
		}
		phase = 0;
	}

	static void updateStartWait() {
		if (GameScreen.isActionPressed(4)) {
			advanceQueue();
		}
	}

	static void drawBar(Graphics canvas) {
		GameScreen.sprites[5].drawFrame(canvas, 147, 120, 30, 0);
		canvas.setClip(240 - barWidth >> 1, 0, sliderPos * barWidth / 100, 320);
		GameScreen.sprites[5].drawFrame(canvas, 148, 120, 30, 0);
		canvas.setClip(0, 0, 240, 320);
		for (int i = 0; i < 4; i++) {
			barSprites[i].draw(canvas);
			barSprites[i].update();
		}
		if (sliderPos == progress) {
			GameScreen.drawTiled(canvas, boxX - (boxWidth >> 1), 50, boxWidth, boxHeight);
			GameScreen.dialogMenu.setPalette(2);
			GameScreen.dialogMenu.drawString(canvas, GameScreen.getString(114), boxX, 60, 17);
			GameScreen.dialogMenu.setPalette(0);
			GameScreen.headerBox.setPalette(1);
			GameScreen.drawScrollingText(canvas, GameScreen.headerBox, boxTitle, boxX, 90, 1, 17);
			if (bonusText != null && mode == 4) {
				GameScreen.headerBox.drawString(canvas, bonusText, 120, 265, 17);
				GameScreen.headerBox.setPalette(0);
			}
		} else if (mode == 4 && GameScreen.sceneState != 2) {
			int markerX = barSprites[GameScreen.bestScore].x;
			GameScreen.sprites[5].drawFrame(canvas, 149, markerX, 30, 0);
			if (markerX - (hintWidth >> 1) < 0) {
				markerX = hintWidth >> 1;
			} else if (markerX + (hintWidth >> 1) > 240) {
				markerX = 240 - (hintWidth >> 1);
			}
			GameScreen.bodyBox.setPalette(2);
			GameScreen.bodyBox.drawString(canvas, hintText, markerX, 40, 17);
		}
	}

	static void drawResultText(Graphics canvas) {
		GameScreen.headerBox.setPalette(0);
		GameScreen.headerBox.drawString(canvas, popupText, 120, 160, 3);
	}

	static void advanceQueue() {
		if (queueSize > 0) {
			if (mode == 4) {
				GameScreen.hasChosen = true;
			}
			queueIndex = 0;
			GameScreen.playSound(40, 1);
			GameScreen.setRange(160, 0, 175);
			phase = 3;
		} else {
			finishQueue();
		}
	}

	static void updateQueue() {
		if (GameScreen.isActionPressed(4)) {
			GameScreen.addScoreTo(queue[queueIndex], 1, false, mode == 4 ? 0 : 1);
			queueIndex++;
			if (queueIndex >= queueSize) {
				finishQueue();
				return;
			}
			GameScreen.playSound(40, 1);
			GameScreen.setRange(160, 0, 175);
		}
	}

	static void finishQueue() {
		if (GameScreen.scrollHeight >= 0) {
			GameScreen.setRange(160, GameScreen.scrollHeight, 0);
		}
		phase = 5;
	}

	static void checkPurchase() {
		tick = 0;
		hasPrompt = false;
		switch (mode) {
		case 0:
		case 2:
			hasPrompt = GameScreen.inventory2[1][0] >= cost;
			break;
		case 4:
			hasPrompt = GameScreen.sceneState == 1;
			break;
		}
		if (stageId == 13) {
			hasPrompt = false;
		}
		if (hasPrompt) {
			GameScreen.showDialogByKey(73, true, mode != 4);
		}
	}

	static boolean confirmPurchase() {
		if (hasPrompt) {
			if (GameScreen.updateDialog()) {
				if (GameScreen.choiceIndex == 0) {
					GameScreen.inventory2[GameScreen.typeIndex(mode)][0] -= cost;
					GameScreen.queueScreen(7, 0);
				} else if (GameScreen.choiceIndex == 1) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	static void drawPurchase(Graphics canvas) {
		GameScreen.decrementScroll();
		GameScreen.paintBackground(canvas, true);
		if (hasPrompt) {
			GameScreen.drawDialog(canvas);
		}
	}

	static void updateResultWait() {
		if (GameScreen.isActionPressed(4)) {
			advanceQueue();
		}
	}

	static void beginResult() {
		if (mode == 4 && GameScreen.sceneState != 2) {
			if (GameScreen.sceneState == 0) {
				if (GameScreen.choice == 0) {
					GameScreen.setSelection(GameScreen.ammoCount, GameScreen.lives);
					if (GameScreen.ammoCount == GameScreen.currentLevel) {
						popupText = new StringBuffer().append(GameScreen.formatMessage(587)).append("\n\n\\1")
								.append(GameScreen.getString(mapResultCode(GameScreen.ammoCount, GameScreen.coins)))
								.append("\\0").toString();
					} else if (GameScreen.ammoCount == 5) {
						popupText = GameScreen.formatMessage(597);
					} else {
						popupText = new StringBuffer().append(GameScreen.formatMessage(589)).append("\n\n\\1")
								.append(GameScreen.getLabel(GameScreen.ammoCount)).append("\\0").toString();
					}
				} else {
					popupText = GameScreen.getString(668);
				}
			} else if (GameScreen.sceneState == 1) {
				if (GameScreen.choice == 0) {
					popupText = GameScreen.formatMessage(
							GameScreen.ammoCount == GameScreen.currentLevel ? 588 : GameScreen.ammoCount == 5 ? 591 : 590);
				} else {
					popupText = GameScreen.getString(669);
				}
			}
			popupText = GameScreen.wrapText(GameScreen.headerBox, popupText, 220);
			GameScreen.setRange(160, 0, 120);
			phase = 4;
		} else {
			advanceQueue();
		}
	}

	static void drawRewards(Graphics canvas) {
		int yOffset = 0;
		int lineStep = GameScreen.headerBox.charHeight + GameScreen.headerBox.lineGap;
		GameScreen.headerBox.drawString(canvas, GameScreen.getString(130), 120, 105 + yOffset, 17);
		GameScreen.headerBox.drawString(canvas, GameScreen.getString(131), 120, 105 + yOffset + lineStep, 17);
		GameScreen.sprites[5].drawFrame(canvas, 32, 90, 190, 0);
		GameScreen.headerBox.drawString(canvas, new StringBuffer().append("\u0001 x ").append(coins).append("\0").toString(),
				110, 190, 6);
	}

	static void drawQueuedItem(Graphics canvas) {
		int yOffset = 0;
		int lineStep = GameScreen.headerBox.charHeight + GameScreen.headerBox.lineGap;
		GameScreen.headerBox.drawString(canvas, GameScreen.getString(130), 120, 77 + yOffset, 17);
		GameScreen.headerBox.drawString(canvas, GameScreen.getString(131), 120, 77 + yOffset + lineStep, 17);
		Sprite2 iconSheet = GameScreen.iconFor(queue[queueIndex]);
		if (previewSprite.frameSet != iconSheet) {
			previewSprite.frameSet = iconSheet;
		}
		previewSprite.setSequence(GameScreen.toCharCode(queue[queueIndex]), -1);
		previewSprite.setPosition(120, 210);
		previewSprite.draw(canvas);
		previewSprite.update();
	}

	static boolean isQueueDone() {
		return GameScreen.isAtTarget();
	}

	static void setupTransition() {
		switch (mode) {
		case 0:
		case 2:
		case 3:
			GameScreen.enterState(16, 6, 0, 1, true, true);
			break;
		case 4:
			GameScreen.enterState(16, 13, 0, 8, true, true);
			return;
		}
	}

	static void clearPopups() {
		for (int i = 0; i < popupTimers.length; i++) {
			popupTimers[i] = 0;
		}
	}
}
