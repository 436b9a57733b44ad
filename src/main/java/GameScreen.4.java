import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
  static int currentIndex = -1;
  static boolean paused = false;
  static int stateCounter = 0;
  static boolean enabled = true;
  static int heightOffset;
  static int[] rectBuffer = new int[4];
  static boolean bannerHidden;
  static byte[] recordBytes;
  static boolean initialized = true;
  static int pendingChoice = -1;
  static Sprite2[] sprites = new Sprite2[10];
  static Sprite[] actors = new Sprite[10];
  public static int rowSpacing = 40;
  public static int viewX;
  public static int viewY;
  public static int scrollPos = 0;
  static int scrollSpeed = 0;
  public static int totalItems;
  static int viewHeight;
  static boolean inputReady;
  static final int maxRows;
  static CharByteMapper headerBox;
  static CharByteMapper bodyBox;
  static CharByteMapper dialogMenu;
  static int[] inventory;
  static int selectedIndex;
  static int lineHeight;
  static int choiceIndex;
  static int flashTimer;
  public static final int[] colorTable;
  static int gridY;
  static int tickLimit;
  static int waitTime;
  static int currentState;
  private static int pendingMusicId;
  private static int pendingSoundId;
  private static int pendingEffectId;
  private static boolean hasCondition;
  public static final int[] colorPalette;
  public static final int barThickness;
  public static final int barHeight;
  static int animPhase;
  static long lastToggleTime;
  static int actionTimer;
  static boolean[] unlockFlags;
  static int lastKeyCode;
  static int buttonCount;
  static int counter;
  static final int[][] keyMap;
  static int pageIndex;
  static int pageCount;
  static int rowIndex;
  static int arrowOffset;
  static final int rowLimit;
  static int scrollX;
  static int scrollY;
  static int scrollMax;
  static int textX;
  static int textY;
  static final int textAreaWidth;
  static Sprite2[] bullets;
  static int currentLevel;
  static int levelCount;
  static int levelScore;
  static boolean cancelAvailable;
  static boolean altChoice;
  static int totalScore;
  static String statusText;
  static boolean autoSave;
  static int sceneTimer;
  static int sceneStep;
  static boolean musicLoop;
  static int currentStage;
  static int hintCode;
  static BattleScene scene;
  static int spriteCount;
  static int menuMode;
  static String itemName;
  static int iconCount;
  static int messageCount;
  static int layerCount;
  static int boardSize;
  static int inputState;
  static int bufferSize;
  static int gameMode;
  static int endState;

  private static void updateState2()
  {
    resetSound();
    switch(currentState)
		{
      case 0:
        if(backAllowed)
          {
            initialized = false;
            showDialog(27);
            setScreen(2,1);
          }
        else
          setScreen(2,2);
      break;
      case 1:
        if(updateDialog())
          {
            setSoundEnabled(choiceIndex == 0);
            queueScreen(2,2);
          }
      break;
      case 2:
        enterState(5,4,-1,0,false,true);
      break;
    }
  }
  private static void drawPhase(Graphics g)
  {
    drawBackground(g);
    switch(currentState)
		{
		case 1:
		case 2:
		  drawDialog(g);
		break;
		}
  }
  private static void tick()
  {
  	resetSound();
    // Step 0 of every load sequence drops the previous screen's assets and resets text styles
    // before the per-state loaders below run.
    if(currentIndex == 0)
      {
        dialogMenu.setStyle(0);
        headerBox.setStyle(0);
        bodyBox.setStyle(0);
        loadStateAssets();
        releaseAll();
      }
    switch(currentState)
  		{
      case 0:
        loadStateImages();
      break;
      case 8:
      case 1:
        loadResources();
      break;
      case 2:
        tickScene();
      break;
      case 6:
        loadStage();
      break;
      case 7:
        initTitleSprite();
      break;
  		}
    // Once currentIndex passes pendingMusicId, every loading step has run. If hasCondition is set,
    // the target screen waits for action 4; otherwise it is queued on the next tick.
    if(currentIndex > pendingMusicId)
      {
        boolean flag = true;
        if(hasCondition)
        flag = isActionPressed(4);
        if(flag)
        queueScreen(pendingSoundId,pendingEffectId);
      }
    // Advancing once per tick makes each currentIndex case in the loaders run exactly once.
    currentIndex++;
  }
  private static void loadStateAssets()
  {
    int aId;
 	  switch(currentState)
  		{
      case 2:
        labelGlyphs = new short[250];
        mapData = new short[250];
        // A result of -1 means this stage has no page text, so pageKey stays null and the layout
        // copy is skipped.
        aId = BattleScene.mapResultCode(currentStage,hintCode);
        if(aId == -1)
          pageKey = null;
        else
          pageKey = getString(aId);
        if(pageKey != null)
          System.arraycopy(dialogMenu.layoutText(pageKey,220),0,mapData,0,mapData.length);
        //wrap message text
        labelKey = getString(getMapItemId());
        if(labelKey != null)
          System.arraycopy(bodyBox.layoutText(labelKey,220),0,labelGlyphs,0,labelGlyphs.length);
        // 120 sets the height of the tiled text box drawn by the page panels.
        actionTimer = 120;
      break;
  		case 8:
      labelGlyphs = new short[250];
      mapData = new short[250];
      pageKey = showDialogText2(645);
      if(pageKey != null)
        System.arraycopy(dialogMenu.layoutText(pageKey,220),0,mapData,0,mapData.length);
      labelKey = getString(646 + currentLevel);
      if(labelKey != null)
        System.arraycopy(bodyBox.layoutText(labelKey,200),0,labelGlyphs,0,labelGlyphs.length);
      actionTimer = 120;
      break;
    }
  }
  private static void drawPagePanel(Graphics g)
	{
    dialogMenu.setStyle(2);
    dialogMenu.drawLayout(g,pageKey,mapData,120,27,0,-1,3,-1);
		// The box is actionTimer px tall and ends at y=182; with 120 it spans 62..182.
		drawTiled(g,10,182 - actionTimer,220,actionTimer);
		sprites[5].drawFrame(g,152,60,182,0);
    BattleScene.backdrop.drawFrame(g,1,45,270,0);
		sprites[8].drawFrame(g,128 + BattleScene.cellIndex,45,270,0);
    //switch between the label text and the scene overlay every 2 seconds
    long time = System.currentTimeMillis();
    // The phase changes only after 2000 ms. It leaves the label (0) only while the scene is busy,
    // and always returns from the overlay (1).
    if(time - lastToggleTime >= 2000 && (animPhase == 1 || (animPhase == 0 && scene.isBusy())))
      {
        // Alternates 0 and 1.
        animPhase = (animPhase + 1) % 2;
        lastToggleTime = time;
      }
    switch(animPhase)
  		{
  		case 0:
        bodyBox.setStyle(0);
    		// actionTimer>>1 centres the text in that box: 182-60=122.
    		bodyBox.drawLayout(g,labelKey,labelGlyphs,120,182 - (actionTimer >> 1),0,-1,3,-1);
      break;
  		case 1:
        scene.drawOverlay(g,120,182 - (actionTimer >> 1));
      break;
      }
	}
  private static void drawPagePanelAlt(Graphics g)
	{
    dialogMenu.setStyle(2);
    dialogMenu.drawLayout(g,pageKey,mapData,120,27,0,-1,3,-1);
		drawTiled(g,10,182 - actionTimer,220,actionTimer);
		sprites[5].drawFrame(g,152,60,182,0);
		bullets[12].drawFrame(g,1,45,270,0);
		sprites[8].drawFrame(g,128 + currentLevel,45,270,0);
    bodyBox.setStyle(0);
		bodyBox.drawLayout(g,labelKey,labelGlyphs,120,182 - (actionTimer >> 1),0,-1,3,-1);
	}
  private static void drawScene2(Graphics g)
	{
		drawBackground(g);
  	switch(currentState)
  		{
  		case 2:
  		  drawPagePanel(g);
  		break;
      case 8:
        drawPagePanelAlt(g);
      break;
	  	}
    drawProgressBar(g,currentIndex,pendingMusicId);
    setSoftkeys(-1,-1);
  }
  static void enterState(int eMax,int screen,int transition,int effect,boolean check,boolean autosave)
	{
    pendingMusicId = eMax;
    pendingSoundId = screen;
    pendingEffectId = transition;
    hasCondition = check;
    // This acts as a one-shot request to play sound 18. The menu entry code clears it after
    // playing.
    debugMode = autosave;
    // Restarting at 0 makes the next tick run the release step first.
    currentIndex = 0;
    queueScreen(3,effect);
    stopSound(0);
    resetLayers2();
    if(enabled)
      saveState();
    // Effect 2 restarts the label/overlay alternation from the label side with a fresh 2 s timer.
    if(effect == 2)
      {
        animPhase = 0;
        lastToggleTime = System.currentTimeMillis();
      }
  }
  private static void drawProgressBar(Graphics g,int j,int maxVal)
  {
    // Width scales 240 px by finished steps, where the first step does not count: j=9 with
    // maxVal=16 gives 240*8/16=120 px. maxVal must not be zero; the shown callers pass 5, 10 or
    // 16.
    int barWidth = (240 * ((j - 1 > 0)?(j - 1):0) / maxVal);
    for(int i = 0; i < barThickness; i++)
      {
        g.setColor(colorPalette[i]);
        g.fillRect(0,280 + i,barWidth,1);
        g.fillRect(0,280 + barHeight - 1 - i,barWidth,1);
      }
    bodyBox.setStyle(1);
    if(hasCondition && currentIndex > pendingMusicId)
      {
        //blink the prompt
        if((GameBase.frameCount % 15) > 7)
          bodyBox.drawString(g,getString(29),120,280 - headerBox.fontHeight,3);
      }
    else
      drawScrollingText(g,bodyBox,getString(36),120,280 - headerBox.fontHeight,1,3);
    bodyBox.setStyle(0);
  }
	static Sprite2 loadSpriteDefault(String key,int stateIndex)
	{
	  return loadSprite(key,stateIndex,true);
	}
	static Sprite2 loadSprite(String path,int nf,boolean resize)
	{
		Object img = null;
		openResource(path);
    Sprite2 dp3 = new Sprite2();
		dp3.load(readEntry(nf),0);
		closeResource();
		// The third argument is inverted here, so resize true passes false.
		prepareSprite(dp3,!resize);
		return dp3;
	}
	private static void releaseAll()
	{
	  freeImages();
    releaseLevelData();
	  endScene();
    releaseBuffer();
		releaseMap();
		releaseSprites2();
		releaseSprites();
		releaseIcons();
		resetLayers();
    releaseResources();
		clearMessageText();
		// Called after every reference above has been dropped so the memory can be reclaimed
		// before the next screen loads.
		System.gc();
	}
  private static void checkSoundRequest()
  {
    if(debugMode)
      {
        playSound(18,1);
        debugMode = false;
      }
    if(isActionPressed(4))
      queueScreen(5,0);
  }
  private static void drawBlinkPrompt(Graphics g)
  {
    items[0].drawFrame(g,0,0,0,0);
    //blink the prompt
    if((GameBase.frameCount % 15) > 7)
      {
        bodyBox.setStyle(1);
        bodyBox.drawString(g,getString(29),120,295,33);
        bodyBox.setStyle(0);
      }
  }
	static String getLabel(int j)
	{
	  return getString(17 + j);
	}
	private static void clearFlags()
	{
	  for(int i = 0; i < (unlockFlags.length);i++)
      unlockFlags[i] = false;
	}
	private static void saveFlags()
	{
		// Six flags are stored one byte each at slot 3850, so unlockFlags needs at least 6
		// entries.
		byte buffer[] = new byte[6];
		for(int i = 0; i < buffer.length;i++)
		  buffer[i] = (byte)(unlockFlags[i]?1:0);
		writeArray(3850,buffer);
	}
	private static void loadFlags()
	{
		byte arr2[] = (byte[])readArray(3850,0,6,-1);
		// The stored length decides how many flags are restored; any byte above 0 counts as set.
		for(int i = 0; i < arr2.length;i++)
		  unlockFlags[i] = arr2[i] > 0;
	}
  private static void handleMenuSelection()
	{
		switch(activeItems[selectedIndex])
		{
		case 38:
		  difficulty = 4;
		  if(cancelAvailable)
		    {
			   setOptions(buildPairOptions());
  			   setScreen(5,7);
		    }
		  else
		    {
      			if(isInputEmpty())
      			{
      			   lastKeyCode = 4;
      			   queueScreen(5,6);
      			}
				else
      			{
      			   lastKeyCode = 6;
      			   queueScreen(5,6);
      			}
		    }
		break;
		case 41:
		   lastKeyCode = 2;
		   queueScreen(5,6);
		break;
		case 42:
		   selectedIndex = 0;
		   showCodeMessage(keyMap[selectedIndex]);
		   queueScreen(5,3);
		break;
		case 43:
		   loadAboutText();
		   queueScreen(5,4);
		break;
		case 44:
		  lastKeyCode = 1;
		  showDialogByKey(55,true,true);
		  queueScreen(5,6);
		  break;
		case 45:
      		initOptions();
      		queueScreen(5,2);
		break;
		case 667:
		  lastKeyCode = 9;
		  queueScreen(5,6);
		break;
		}
	}
	static int difficulty;
	private static void updateMenuState()
	{
		switch(currentState)
		{
  		case 0:
    		  setOptions(activeItems = buildItemList());
    		  projectiles[1] = new Sprite(items[1],0,0);
    		  projectiles[1].setAnimation(1,1);
    		  projectiles[2] = new Sprite(items[2],0,0);
    		  projectiles[2].setAnimation(1,1);
    		  if(debugMode)
    		  {
    		    playSound(18,1);
                debugMode = false;
              }
    		  setScreen(5,1);
  		break;
  		case 1:
  		  if(updateSelection(inventory))
  		    handleMenuSelection();
  		break;
  		case 6:
  		  updateSubState();
  		break;
  		case 7:
        resetSound();
        if(isActionPressed(6))
          queueScreen(5,0);
        else if(handleInput2())
        {
          if(inventory[selectedIndex] == 658)
          {
            lastKeyCode = 8;
            queueScreen(5,6);
          }
          else
          {
            showDialog(572);
            queueScreen(5,8);
          }
        }
      break;
      case 8:
        resetSound();
        if(updateDialog())
          {
            if(choiceIndex == 0)
              {
                // switch the mode and reset, keeping these flags
                altChoice = !altChoice;
                boolean passedFlag = cancelAvailable;
                boolean keptChoice = altChoice;
                boolean keptAutoSave = autoSave;
                resetGameState();
                initBoard();
                // These restores must follow resetGameState and initBoard, which run in between
                // and could otherwise leave different values.
                cancelAvailable = passedFlag;
                altChoice = keptChoice;
                autoSave = keptAutoSave;
                saveState();
                lastKeyCode = 8;
                queueScreen(5,6);
              }
            else if(choiceIndex == 1)
              {
                queueScreen(5,7);
              }
          }
      break;
  		case 2:
        resetSound();
      		updateOptions();
  		break;
  		case 3:
        resetSound();
      		updateNavigation(true);
  		break;
      case 4:
        resetSound();
      		handleScrollInput();
  		break;
		}
	}
    private static void drawState(Graphics g)
	{
    counter++;
		switch(currentState)
		{
   		case 1:
		{
  		   items[1].drawFrame(g,36,0,0,0);
  		   items[1].drawFrame(g,37,0,0,0);
  		   drawItemList(g);
    		  if(currentState == 6)
    		  {
        		if(lastKeyCode == 1)
        		  drawDialog(g);
    		  }
  		   setSoftkeys(25,-1);
		}
		break;
		case 6:
        if(lastKeyCode == 8)
        {
    	      drawBackground(g);
        }
        else
        {
      		   items[1].drawFrame(g,36,0,0,0);
      		   items[1].drawFrame(g,37,0,0,0);
      		   drawItemList(g);
      		  if(lastKeyCode == 1)
      		    drawDialog(g);
        }
		case 8:
        if(currentState == 8)
        { 
            drawBackground(g);
      		  drawDialog(g);  
        }
		  setSoftkeys(-1,-1);
		break;
  	case 3:
  		{
    	      drawBackground(g);
    		  drawPageCounter(g);
    		  setSoftkeys(-1,24);
  		}
  	break;
  	case 4:
  		{
    	      drawBackground(g);
    	      drawScrollText(g);
    		  setSoftkeys(-1,24);
  		}
  	break;
    case 7:
      {
        drawBackground(g);
        dialogMenu.setStyle(0);
        dialogMenu.drawLines(g,wrapText(dialogMenu,getString(51),230),120,10,17);
        drawMenu(g);
        setSoftkeys(25,24);
        return;
      }
		case 2:
		{
		   drawBackground(g);
		   drawOptions(g);
		}
    case 0:
		return;
		}
	}
    static Image logoImage;
	static Sprite2[] items;
	static Sprite[] projectiles;
	private static void loadStateImages()
	{
  		switch(currentIndex)
  		{
		case 0:
		  sprites[0] = null;
		  actors[0] = null;
		break;
		case 1:
		  loadSprites(1,9);
		break;
		case 2:
		  items = new Sprite2[3];
		  projectiles = new Sprite[3];
		  items[1] = loadSprite("/6",1,true);
		break;
	  	case 3:
		  if(pendingSoundId == 4)
		    items[0] = loadSprite("/6",0,true);
		break;
		case 4:
		  items[2] = loadSprite("/6",2,false);
		  items[2].configure(0,1);
		  items[2].setBounds(0,0,-1,-1);
		  items[2].build();
		break;
		case 5:
      		// If the logo is missing, logoImage stays null and the banner is simply not drawn.
      		try
		    {
      		  logoImage = Image.createImage("/new.png");
      		}
      		catch(Exception e)
      		{
      		  // the image is optional
      		}
		break;
  		}
	}
	private static void freeImages()
	{
	  if(items != null)
	  {
	    for(int i = 0;i < items.length;i++)
	      items[i] = null;
	    items = null;
	  }
	  if(projectiles != null)
	  {
	    for(int i = 0;i < projectiles.length;i++)
	      projectiles[i] = null;
	    projectiles = null;
	  }
	  logoImage = null;
	}
	private static void updateSubState()
	{
		switch(lastKeyCode)
		{
		case 1:
		  if(updateDialog())
		    {
        		  if(choiceIndex == 0)
        		    resetSelection();
        		  else
        		    queueScreen(5,0);
		    }
		break;
		case 4:
		  enterState(10,12,0,7,false,false);
		break;
		case 5:
		  enterState(16,6,0,1,true,false);
		break;
		case 6:
		case 8:
		  currentStage = currentLevel;
		  enterState(16,13,0,8,true,false);
		break;
		case 2:
		  startGame2();
		break;
		case 9:
		  endGame();
		break;
		}
	}
	private static boolean updateSelection(int items[])
	{
		boolean flag = false;
		updateMenuInput();
		//scroll the clipped entry
		if(canExit)
  		  {
    		    // The label moves 3 px left per frame. Once its right end passes the clip start,
    		    // it restarts 100 px to the right.
    		    buttonCount -= 3;
    		    if(buttonCount < itemClipX - mouseX)
    		      buttonCount = itemClipX + 100;
    		  }
		if(isActionPressed(1))
		  {
		    if(selectedIndex >= items.length - 1)
		      return flag;
		    selectedIndex++;
		    // Moving down plays animation 1+index, and moving up plays 9+index.
		    projectiles[1].setAnimation(1 + selectedIndex,1);
		    projectiles[2].setAnimation(1 + selectedIndex,1);
		    playSound(51,1);
		  }
		else if(isActionPressed(0))
		  {
		    if(selectedIndex <= 0)
		      return flag;
		    selectedIndex--;
		    projectiles[1].setAnimation(9 + selectedIndex,1);
		    projectiles[2].setAnimation(9 + selectedIndex,1);
		    playSound(51,1);
		  }
		// A confirm is accepted only after both selector animations have finished, so a press
		// during the slide is dropped.
		if(projectiles[1].isAnimationDone() && projectiles[2].isAnimationDone())
		{
		  flag = isActionPressed(4) || isActionPressed(5);
		  updateInput();
		  if(flag)
		    playSound(45,1);
		  return flag;
		}
		updateInput();
		return flag;
	}
	static int itemClipX; static boolean canExit; static boolean hasSpecialOption;
	static boolean dirty;
	public static boolean debugMode;
	static int itemX[];
	static int cursorDirection; static int mouseX;
	private static void drawItemList(Graphics g)
	{
		projectiles[2].draw(g);
		projectiles[1].draw(g);
		int borderCoords[] = new int[4];
		for(int i = 0; i < inventory.length; i++)
	    {
	        items[2].getFrameRect(borderCoords,8 + (i * 3),0,0,0);
	        int startX = borderCoords[0] + 18;
	        int startY = borderCoords[1] + ((borderCoords[3] - borderCoords[1]) >> 1) - 2;
	        // 0 marks an unset position, which starts at startX.
	        if(itemX[i] == 0)
	          itemX[i] = startX;
	        //clip the scrolling entry
	        if(inventory[i] == 41)
	          g.setClip(itemClipX,0,100,320);
	        if(i == selectedIndex)
			{
	          // The highlighted label swings between startX-5 and startX+5, one pixel per frame.
	          if(itemX[i] == startX + 5)
	            cursorDirection = -1;
	          if(itemX[i] == startX - 5)
	            cursorDirection = 1;
	          itemX[i] += cursorDirection;
	          boolean collideFlag = projectiles[2].isAnimationDone();
    		  headerBox.setStyle(inventory[i] == 41 || inventory[i] == 667 ? 3 : collideFlag ? 1 : 0);
    		  headerBox.drawString(g,getString(inventory[i]),inventory[i] == 41 ? buttonCount : collideFlag ? itemX[i] : startX,startY,6);
			}
	        else
	        {
	          headerBox.setStyle(inventory[i] == 41 || inventory[i] == 667 ? 3 : 0);
			  headerBox.drawString(g,getString(inventory[i]),inventory[i] == 41 ? buttonCount : startX,startY,6);
	        }
	        //restore the full clip
	        g.setClip(0,0,240,320);
	        // Whenever the logo is loaded, it blinks beside the scrolling entry, visible 7 of
	        // every 15 frames.
	        if(logoImage != null && inventory[i] == 41 && !bannerHidden && (GameBase.frameCount % 15) > 7)
	          g.drawImage(logoImage,240,startY + 2,Graphics.RIGHT | Graphics.VCENTER);
	    }
		projectiles[1].advance();
		projectiles[2].advance();
	}
	//current list of options in menu
	static int activeItems[];
	private static int[] buildItemList()
	{
		// The count drops by one for each hidden code, so 39, 41 and 667 must each appear in
		// keyCodes exactly once for list to fit.
		int count = keyCodes.length;
		if(!musicLoop)
		  count--;
	    if(!canExit)
		  count--;
	    if(!hasSpecialOption)
		  count--;
  		int list[] = new int[count];
		for(int i = 0, p = 0;i < keyCodes.length;i++)
		{
		   if(!musicLoop && keyCodes[i] == 39)
		     continue;
		   if(!canExit && keyCodes[i] == 41)
		     continue;
		   if(!hasSpecialOption && keyCodes[i] == 667)
		     continue;
		   list[p] = keyCodes[i];
		   if(list[p] == 41)
		   {
			  int coords[] = new int[4];
			  // Frame 8+p*3 uses the position in the filtered list, the same formula drawItemList
			  // uses with its row index.
			  items[2].getFrameRect(coords,8 + (p * 3),0,0,0);
			  itemClipX = coords[0] + 18;
			  // The scrolling label starts at the right edge of its 100 px clip; mouseX keeps its
			  // measured width.
			  buttonCount = itemClipX + 100;
			  headerBox.measure(getString(list[p]));
			  mouseX = Sprite2.getLastWidth();
		   }
		   p++;
		}
		return list;
	}
	static final int keyCodes[];
  static short mapData[]; static short labelGlyphs[]; static String pageKey; static String labelKey;
	private static int[] buildPairOptions()
	{
		int list[] = new int[2];
		// altChoice false gives {658,663}; true gives {662,658}. Picking 658 switches directly,
		// and any other entry asks for confirmation with dialog 572.
		list[0] = !altChoice ? 658 : 662;
		list[1] = altChoice ? 658 : 663;
		return list;
	}
	static boolean backAllowed;
	private static void saveSoundSetting()
	{
		// The flag is stored at slot 2 as 1 or 0.
		writeByte(2,(byte)(initialized ? 1 : 0));
	}
	private static void loadSoundSetting()
	{
		initialized = readByte(2) > 0;
	}
	//options menu
	static int lastRowCount;
  private static void updateOptions()
	{
	    // The second option is active only when lastRowCount is 5 and arrowOffset is not -1.
	    // Otherwise it is drawn in style 2 and ignores confirm.
	    isHeld = lastRowCount == 5 && arrowOffset != -1;
		if(dirty)
		{
		    if(updateDialog())
		    {
			  switch(selectedIndex)
			  {
			  case 1:
			    if(choiceIndex == 0)
				  {
    				  resetSound2();
    				  saveState();
				  }
			  break;
			  }
			  dirty = false;
			  return;
		    }
		}
		else if(isActionPressed(6))
		  backOut();
		else if(isActionPressed(0))
		  {
	  	// There are two rows, or one when gridY is 2; the selection wraps around.
	  	int iSize2 = 2;
	  	if(gridY == 2)
	  	  iSize2--;
			selectedIndex--;
			if(selectedIndex < 0)
			  {
        		  selectedIndex = (iSize2 - 1);
        		  return;
			  }
		  }
		else if(isActionPressed(1))
		  {
  		  int iSize2 = 2;
  		  if(gridY == 2)
  		    iSize2--;
		    selectedIndex++;
  		  if(selectedIndex > (iSize2 - 1))
		    {
		      selectedIndex = 0;
              return;
		    }
		  }
        else if(isActionPressed(4) || isActionPressed(5))
          switch(selectedIndex)
            {
            case 0:
              setSoundEnabled(!isSoundEnabled());
              menuLabels[selectedIndex] = buildLabel(selectedIndex);
              // The sound change is saved at once only when backAllowed is false.
              if(!backAllowed)
                saveState();
            break;
            case 1:
              if(isHeld)
                {
                  showDialog(572);
                  dirty = true;
                }
            break;
            }
	}
	private static void backOut()
	{
		if(gridY == 2)
		{
		  gridY = 0;
		}
		else
		  currentState = 0;
		menuLabels = null;
	}
	static boolean isHeld;
	static String menuLabels[];
	private static String buildLabel(int i)
	{
		StringBuffer sb = new StringBuffer(50);
		switch(i)
		  {
		  case 0:
		    sb.append(getString(46)).append(": ").append(isSoundEnabled() ? getString(47) : getString(48));
		  break;
		  case 1:
		    sb.append(getString(50));
		  break;
		  }
		return sb.toString();
	}
	static int menuIndex2;
	private static void drawOptions(Graphics g)
	{
		if(dirty)
		{
		  drawDialog(g);
		  setSoftkeys(-1,-1);
		  return;
		}
		int optionsCount = 2;
		int firstOptionY = 80;
		drawFramedBox(g,0,80,240,160,0,-1627389952);
    //header text
    if(gridY != 2)
      dialogMenu.drawString(g,getString(45),120,10,17);
    else
      {
        // In the gridY 2 layout the header sits in the box, so the options shift down 20 px.
        firstOptionY += 20;
        headerBox.drawString(g,getString(45),120,100,17);
      }
		int menuTexty = firstOptionY + 50;
		for(int i = 0; i < optionsCount;i++)
		{
  	  if(gridY == 2 && i == 1)
        continue;
  	  if(i == 1 && !isHeld)
		  headerBox.setStyle(2);
		else
  	    headerBox.setStyle(i == selectedIndex ? 1 : 0);
		headerBox.drawString(g,menuLabels[i],menuIndex2,menuTexty,20);
		headerBox.setStyle(0);
		if(i == selectedIndex)
		{
		    int selector_y = menuTexty + (headerBox.fontHeight >> 1);
		    actors[5].setAnimation(48,-1);
            actors[5].setPosition(menuIndex2,selector_y);
      	  	actors[5].draw(g);
			actors[5].advance();
		}
	    menuTexty += (lineHeight + 5);
		}
		if(selectedIndex == 1 && !isHeld)
  		  setSoftkeys(-1,24);
  		else
  		  setSoftkeys(25,24);
	}
  	private static void initOptions()
  	{
  		selectedIndex = 0;
  		dirty = false;
  		menuLabels = new String[2];
  		int sx = 0;
  		for (int sx2,i = 0; i < menuLabels.length; i++)
        {
      		menuLabels[i] = buildLabel(i);
      		headerBox.measure(menuLabels[i]);
      		sx = (sx2 = Sprite2.getLastWidth()) > sx ? sx2 : sx;
      	}
  		// Centres the widest label: (240-sx)>>1, so a width of 100 gives x=70.
  		menuIndex2 = 240 - sx >> 1;
  	}
  private static void updateNavigation(boolean add)
	{
		if(isActionPressed(6))
  		exitSubMenu();
		else if(add)
		  {
			if(isActionPressed(2))
			  {
			  selectedIndex--;
			  if(selectedIndex < 0)
			    selectedIndex = keyMap.length - 1;
			  showCodeMessage(keyMap[selectedIndex]);
			  }
			if(isActionPressed(3))
			  {
  			  selectedIndex++;
  			  if(selectedIndex > (keyMap.length - 1))
  			    selectedIndex = 0;
  			  showCodeMessage(keyMap[selectedIndex]);
			  }
		  }
	}
  	private static void exitSubMenu()
  	{
  		// From gridY 3 this only leaves the sub-view; otherwise it returns to menu state 0.
  		if(gridY == 3)
  		{
  		  gridY = 0;
  		}
  		else {
		  setScreen(5,0);
  		}
  		clearMenuMode();
  	}
  	private static void drawPageCounter(Graphics g)
  	{
		//number bar
		if(gridY != 3)
		{
		dialogMenu.drawString(g,getString(42),120,10,17);
		  sprites[5].drawFrame(g,150,120,285,0);
		  sprites[5].drawFrame(g,151,120,285,0);
		  // Shows a one-based position, for example 1/8.
		  bodyBox.drawString(g,((selectedIndex + 1) + "/" + keyMap.length),120,285,3);
		}
		setSoftkeys(-1,24);
		return;
  	}
}
