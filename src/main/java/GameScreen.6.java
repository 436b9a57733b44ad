import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase
{
    static int  currentIndex = -1;

    static boolean  paused = false;

    static int  counter = 0,
				originY = 0;

	static boolean  enabled = true;

    static int  pendingValue;

	static boolean  bannerHidden,
                    busy;

    static final String[]  audioTypes = { "audio/x-wav", "audio/midi", "audio/amr" };

    static Player[]  players = new Player[ 63 ];

    static int[]  lastPoint = new int[ 2 ];

    static int  currentTrack = -1,
                nextTrack = -1;

    static long[]  soundTimes = new long[ 3 ];

    static Player[]  musicPlayers = new Player[ 6 ];

    static long  lastTime;

    static int[]  soundVolumes = new int[ 63 ];

    static Sprite2[]  sprites = new Sprite2[ 10 ];

    public static int  cameraX2,
                       cameraY,
                       cursorY2 = 0,
                       tickCount;

    static int  animFrame;

	static CharByteMapper  headerBox,
                           bodyBox;

    static int  choiceIndex,
                actionCode;

    static String  statusText;

    static int  currentState,
                debugMode,
                levelIndex,
                stageIndex,
                roundIndex;

    static int[]  itemOrder,
                  itemValues,
                  itemFlags;

    static int  screenId,
                subState;

    static boolean  musicOn;

    public static boolean  vibrationOn;

    static int[]  settings;

    static Sprite2[]  cachedBackdrops;

    static boolean  itemsLoaded;

    static int  currentLevel,
                choice,
                sceneState;

    static int  scrollOffset,
                scrollPos,
                maxRows,
                scrollTicks;

    static String   footerText;

    static int  lineCount,
                lineIndex;

    static int  descriptionId;

    static Sprite  descriptionPointer;

    static String  descriptionText;

    static int  descriptionX,
                descriptionY,
                descriptionAnchor;

    static int[][] hotspots;

    static int  pendingHotspot,
				hoverX,
                hoverY;

    static boolean  hasSave;

    static int  levelVariant,
                difficulty,
                levelType,
                levelLimit,
                levelGoal,
                levelBonus;

    static BattleScene  scene;

	static boolean[][] cleared;

	static Sprite  avatar;

    static int  shopFrame,
                shopMode,
                shopScrollX,
                shopScrollY,
                shopVelX,
                shopVelY,
                shopTargetX,
                shopTargetY,
                slotCount,
                rowCount,
                columnCount,
                selectedSlot;

    static int[][]  rowRects,
                    slotItems;

    static Sprite[][]  slotSprites;

    static int[]  cardCounts;

    static int  shopState,
                shopWidth,
                shopHeight;

    static Sprite  menuSprite;

    static Vector  drops;

	static Sprite[] dropSprites;

	static int[] dropIds;

    static String  nameText;

    static int  iconCount;

    static int[][]  inventory2;

    static String  tickerText;

	private static void updateScroll()
	{
		if ( !hasStateFlag() )
		{
            scrollTicks++;

            // A positive step caps scrollPos at maxRows from below. A negative step is not allowed
            // to go past maxRows either, so maxRows acts as the end point in both directions.
            if ( ( scrollPos + scrollOffset >= maxRows && scrollOffset >= 0 ) ||
                 ( scrollPos + scrollOffset < maxRows && scrollOffset < 0 ) )
            { scrollPos = maxRows; }
            else
            {
                scrollPos += scrollOffset;
            }

            // The ticker moves 3 px per tick only while the panel is fully open (40). Once it has
            // scrolled past its own length it restarts at the right edge, x = 240.
            if ( scrollPos == 40 && ( lineIndex -= 3 ) < -lineCount )
            { lineIndex = 240; }
		}
	}

	private static void drawScroll( Graphics gr )
	{
		if ( !hasStateFlag() )
		{
            if ( scrollPos != 0 )
            {
				// The panel grows upward from y 280 by half its height.
				drawTiled( gr, 0, 280 - ( scrollPos >> 1 ), 240, scrollPos );

				if ( footerText != null && scrollPos == 40 )
				{
					bodyBox.setStyle( 2 );
					bodyBox.drawString( gr, footerText, 120, 265, 17 );
					bodyBox.setStyle( 0 );
					bodyBox.drawString( gr, tickerText, lineIndex, 283, 20 );
				}
            }
		}
	}

	static boolean hasNoTitle() { return footerText == null; }

	// side: 0 top, 1 bottom, 2 left, 3 right
	static void showDescription( int side, int descIndex )
	{
		// Only one description shows at a time, and a new one is ignored until clearDescription
		// resets descriptionId to -1.
		if ( descriptionId != -1 ) return;

		descriptionId = descIndex;
        descriptionText = getLabel( descIndex );

        int pId = 0, pX = 0, pY = 0;

        switch ( side )
        {
            case 0:
                pId = 33;
                pX = 120;
                pY = 40;
                descriptionAnchor = Graphics.HCENTER | Graphics.TOP;
                descriptionX = 120;
                descriptionY = 70;
                break;

            case 1:
                pId = 31;
                pX = 120;
                pY = 280;
                descriptionAnchor = Graphics.HCENTER | Graphics.BOTTOM;
                descriptionX = 120;
                descriptionY = 250;
                break;

            case 2:
                pId = 29;
                pX = 20;
                pY = 160;
                descriptionAnchor = Graphics.LEFT | Graphics.VCENTER;
                descriptionX = 50;
                descriptionY = 160;
                break;

            case 3:
                pId = 27;
                pX = 220;
                pY = 160;
                descriptionAnchor = Graphics.RIGHT | Graphics.VCENTER;
                descriptionX = 190;
                descriptionY = 160;
                break;

            // For an unknown side the pointer goes to 0,0 with animation 0, and the text position
            // and anchor keep their previous values.
            default:
                break;
        }

        descriptionPointer.setPosition( pX, pY );
        descriptionPointer.setAnimation( pId, -1 );
    }

	private static void drawDescription( Graphics gr )
	{
		if ( descriptionId == -1 ) return;
		descriptionPointer.draw( gr );
        descriptionPointer.update();
        headerBox.setStyle( 1 );
        headerBox.drawString( gr, descriptionText, descriptionX, descriptionY, descriptionAnchor );
        headerBox.setStyle( 0 );
	}

    static void clearDescription() { descriptionId = -1; }

	private static boolean hasAnyItems()
	{
		for ( int i = 0; i < 87; i++ )
			if ( inventory2[ 0 ][ i ] > 0 ) return true;

		return false;
	}

	static void setChoice( int val ) { choice = val; }

    static boolean isChoice(int rhs)
	{ return choice == rhs ? true : false; }

	static void findHotspot( int x, int y )
	{
		for ( int i = 0; i < hotspots.length; i++ )
			if ( x == hotspots[ i ][ 0 ] &&
				 y == hotspots[ i ][ 1 ] )
			{
				// This maps hotspot 0 to 1 and any other hotspot to 0, so hotspot indexes above 1
				// are never chosen.
				pendingHotspot = 0 == i ? 1 : 0;
				return;
			}

		pendingHotspot = -1;
	}

	static boolean isHover( int x, int y )
	{
		if ( x == hoverX && y == hoverY ) return true;
		else return false;
	}

	static void updateHover()
	{
        if ( choice == 0 && sceneState == 0 )
        {
            if ( pendingHotspot != -1 )
            {
                hoverX = hotspots[ pendingHotspot ][ 0 ];
                hoverY = hotspots[ pendingHotspot ][ 1 ];
                pendingHotspot = -1;
            }
        }
		else if ( choice == 1 && sceneState == 0 )
		{
			hoverX = -1;
			hoverY = -1;
		}
	}

	private static void resetSettings()
	{
		hasSave = true;

		for ( int i = 0; i < settings.length; i++ ) settings[ i ] = -1;

		// All settings start as -1 except index 4.
		settings[ 4 ] = 78;
	}

	private static void saveSettings()
	{
		writeByte( 136, (byte)( hasSave ? 1 : 0 ) );
		writeInts( 3940, settings );
	}

	private static void loadSettings()
	{
		hasSave = readByte( 136 ) > 0;

		int[] dst;

		// Seven ints are read into settings, so settings must hold at least 7 entries.
		System.arraycopy( dst = (int[])readArray( 3940, 2, 7, -1 ),
						  0, settings, 0, 7 );
	}

	private static void updateScene()
	{
		if ( BattleScene.skipIntro && subState != 0 )
		{
			if ( !hasStateFlag() ) BattleScene.skipIntro = false;
			return;
		}

        if ( scene != null )
        {
            scene.update();
            BattleScene.updateDialog();
        }
	}

	private static void drawScene( Graphics gr )
	{
        if ( scene != null )
        {
            scene.render( gr );
            BattleScene.drawDialog( gr );
            BattleScene.drawEffects( gr );
        }
	}

	private static void tickScene()
	{
		if ( scene != null )
        {
            scene.handleInput();

            if ( currentIndex == 2 ) loadIcons();

            initSprites( currentIndex );
        }
	}

	private static void endScene()
	{ if ( scene != null ) scene.reset(); }

	private static void startScene( int characterId, int targetId, int sceneType,
	                                int cost, int reward, int unused )
	{
		scene = null;
		BattleScene.characterId = characterId;
		BattleScene.targetId = targetId;
		BattleScene.sceneType = sceneType;
		BattleScene.cost = cost;
		BattleScene.reward = reward;
		// The cost is taken before the scene is created. When sceneType has no case, scene stays
		// null but the cost is still charged.
		inventory2[ typeIndex( characterId ) ][ 0 ] -= cost;

		switch ( sceneType )
		{
			case 0:
				scene = new GatherScene();
				return;

			case 1:
				scene = new DeliverScene();
				return;

			case 3:
				scene = new ChoiceScene();
				return;

			case 4:
				scene = new CatchScene();
				return;

			case 6:
				scene = new SwitchScene();
				return;

			case 7:
				scene = new RaceScene();
				return;

			case 8:
				scene = new CountScene();
				return;

			case 9:
				scene = new SearchScene();
				return;

			case 10:
				scene = new GuardScene();
				return;

			case 11:
				scene = new RepairScene();
				return;

			case 12:
				scene = new TradeScene();
				break;

			default:
				break;
		}
	}

	private static void clearCells()
	{
		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				cleared[ i ][ j ] = false;
	}

	private static void saveCells()
	{
		// The 5x14 grid is stored row-major, one byte per cell, at offset 3856. loadCells reads it
		// back with the same indexing.
		byte[] data = new byte[ 70 ];

		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				data[ i * 14 + j ] = (byte)(cleared[ i ][ j ] ? 1 : 0);

		writeBytes( 3856, data );
	}

	private static void loadCells()
	{
		byte[] data = (byte[])readArray( 3856, 0, 70, -1 );

		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				cleared[ i ][ j ] = data[ i * 14 + j ] > 0;
	}

	private static void setupLevel( int difficultyValue, int variant, int type,
	                                int goal, int limit, int bonus )
	{
		difficulty = difficultyValue;
		levelVariant = variant;
		levelType = type;
		levelGoal = goal;
		levelLimit = limit;
		levelBonus = bonus;
	}

	private static int getBackgroundId()
	{
		if ( screenId == 13 ) return 170;
		if ( screenId == 6 ) return 169;

		int offset = levelType;

		switch ( levelType )
		{
			case 0:
				offset = levelVariant == 1 ? 19 : 18;
				break;

			case 3:
				switch ( levelVariant )
				{
					case 0: case 2:
						offset = 15;
						break;

					default:
						offset = 14;
						break;
				}
				break;

			case 6:
				offset = levelVariant == 3 ? 17 : 16;
				break;

			case 7:
				offset = levelVariant == 1 ? 20 : 7;
				break;

			default:
				break;
		}

		// Background ids are 171 plus an offset chosen by level type and variant. Example: type 3
		// with variant 1 gives 171 + 14 = 185.
		return 171 + offset;
	}

	static String buildObjectiveText( int type, int mode, int index, int level )
	{
		String line;

		if ( mode == 0 )
		{
			if ( level == currentLevel ) line = getText( 582 );
			else if ( level == 5 ) line = getText( 584 );
			else line = getText( 583 );
		}
		else line = "{OT}.";

		String objective = "";

		switch ( type )
		{
			case 0:
				objective = new StringBuffer().append( objective ).append( getText( 615 ) ).toString();
				break;

			case 1:
				objective = new StringBuffer().append( objective ).append( getText( 616 ) ).toString();
				break;

			case 2:
				objective = new StringBuffer().append( objective ).append( getText( 617 ) ).toString();
				break;

			case 3:
				if ( ChoiceScene.mode == 0 )
				{
					objective = new StringBuffer().append( objective ).append( getText( 618 ) ).toString();
					break;
				}

				if ( ChoiceScene.mode == 1 )
					objective = new StringBuffer().append( objective ).append( getText( 619 ) ).toString();

				break;

			case 4:
				objective = new StringBuffer().append( objective ).append( getText( 620 ) ).toString();
				break;

			case 5:
				objective = new StringBuffer().append( objective ).append( getText( 621 ) ).toString();
				break;

			case 6:
				if ( !SwitchScene.toggled )
				{
					objective = new StringBuffer().append( objective ).append( getText( 622 ) ).toString();
					break;
				}

				objective = new StringBuffer().append( objective ).append( getText( 623 ) ).toString();
				break;

			case 7:
				objective = new StringBuffer().append( objective ).append( getText( 624 ) ).toString();
				break;

			case 8:
				objective = new StringBuffer().append( objective )
					.append( getText( BattleScene.objectiveValues[ index ] > 1 ? 626 : 625 ) ).toString();
				break;

			case 9:
				objective = new StringBuffer().append( objective ).append( getText( 627 ) ).toString();
				break;

			case 10:
				objective = new StringBuffer().append( objective ).append( getText( 628 ) ).toString();
				break;

			case 11:
				objective = new StringBuffer().append( objective ).append( getText( 629 ) ).toString();
				break;

			case 12:
				objective = new StringBuffer().append( objective ).append( getText( 630 ) ).toString();
				break;

			case 13:
				// A null objective reaches replace below. For type 13 the outcome depends on how
				// replace handles null.
				objective = null;
				break;

			default:
				break;
		}

		String filled;

		// These types take {OBJ} as text 633 plus the value, type 12 takes the raw number, and all
		// others take an item name.
		if ( ( type == 3 && ChoiceScene.mode == 1 ) || ( type == 6 && !SwitchScene.toggled ) )
			filled = replace( objective, "{OBJ}", getText( 633 + BattleScene.objectiveValues[ index ] ) );
		else if ( type == 12 )
		{
			// The literal euro characters fill the {W} placeholder.
			String withCurrency = replace( objective, "{W}", "\u20ac\u20ac\u20ac\u20ac" );
			filled = replace( withCurrency, "{OBJ}", String.valueOf( BattleScene.objectiveValues[ index ] ) );
		}
		else filled = replace( objective, "{OBJ}", itemName( BattleScene.objectiveValues[ index ] ) );

		return replace( line, "{OT}", filled );
	}

	private static void loadStep()
	{
		switch ( currentIndex )
		{
			case 0:
				cachedBackdrops = new Sprite2[ 3 ];
				return;

			case 1:
				cachedBackdrops[ 2 ] = loadSprite( "/12", 2, true );
				return;

			case 2:
				return;

			case 3:
				cachedBackdrops[ 1 ] = loadSprite( "/12", 1, true );
				return;

			case 4:
			{
				Sprite2 data = loadSprite( "/11", isCompact() ? 6 : 8, false );
				menuSprite = new Sprite( data, 0, 0, 0 );
				Sprite menu = menuSprite;
				if ( isCompact() ) { }
				menu.setAnimation( 5, -1 );
				return;
			}

			// Case 5 is absent here. It, and any index above 9, loads nothing.
			case 6:
				GameBase.openResource( "/12" );
				cardCounts = (int[])GameBase.readObject( 4 );
				GameBase.closeResource();
				return;

			case 7:
				avatar = new Sprite( sprites[ 5 ], 0, 0, 0 );
				avatar.playAnimation( 10, -1, true );
				return;

			case 8:
				loadIcons();
				return;

			case 9:
				buildDrops();
				break;

			default:
				break;
		}
	}

	private static void unloadResources()
	{
		slotSprites = (Sprite[][])null;
		slotItems = (int[][])null;
		rowRects = (int[][])null;

		if ( cachedBackdrops != null )
			for ( int i = 0; i < cachedBackdrops.length; i++ )
				cachedBackdrops[ i ] = null;

		cachedBackdrops = null;
		avatar = null;
		menuSprite = null;
		dropSprites = null;
		dropIds = null;
	}

	private static void initShop()
	{
		shopFrame = shopMode == 0 ? 0 : 5;

		Sprite2 layout;

		rowCount = ( layout = cachedBackdrops[ 2 ] ).getModuleCount( shopFrame );
		shopWidth = layout.getFrameWidth( shopFrame );
		shopHeight = layout.getFrameHeight( shopFrame );
		rowRects = new int[ rowCount ][ 4 ];

		for ( int i = 0; i < rowCount; i++ )
			layout.getModuleRect( shopFrame, i, rowRects[ i ], 0 );

		int rowWidth;

		// Each slot is 50 px wide, so the width of the first row sets the column count for every
		// row. Example: a 240 px row gives 4 columns.
		columnCount = ( rowWidth = rowRects[ 0 ][ 2 ] ) / 50;
		slotItems = new int[ rowCount ][ columnCount ];
		slotSprites = new Sprite[ rowCount ][ columnCount ];

		int next = 0;

		for ( int row = 0; row < rowCount; row++ )
			for ( int column = 0; column < columnCount; column++ )
			{
				slotItems[ row ][ column ] = -1;

				if ( shopMode == 1 )
				{
					int itemId = -1;

					// skip to the next owned item
					for ( ; itemId == -1 && next < 56; next++ )
					{
						if ( next < 56 )
						{
							if ( next < 21 ) itemId = next + 10;
							else if ( next < 56 ) itemId = next - 21 + 52;

							if ( inventory2[ typeIndex( difficulty ) ][ itemId ] <= 0 ) itemId = -1;
						}
					}

					slotItems[ row ][ column ] = itemId;
				}
				else slotItems[ row ][ column ] = itemAt( next++ );

				slotSprites[ row ][ column ] = new Sprite( iconFor( slotItems[ row ][ column ] ), 0, 0 );
				slotSprites[ row ][ column ].setFrame( toCharCode( slotItems[ row ][ column ] ) );
			}

		selectedSlot = 0;
		slotCount = rowCount * columnCount;
		shopState = 0;
		// selectedSlot is 0 here, so the target is -120 and the clamp below brings it to 0.
		shopScrollX = shopTargetX = selectedSlot % columnCount * 50 - 120;
		shopTargetY = 0;
		shopScrollY = 0;
		shopVelY = 0;
		shopVelX = 0;

		// The scroll is clamped so the 240x320 view stays inside the shop frame. If the frame is
		// narrower than 240, the second branch gives a negative offset.
		if ( shopScrollX < 0 ) shopScrollX = 0;
		else if ( shopScrollX + 240 > shopWidth ) shopScrollX = shopWidth - 240;

		if ( shopScrollY < 0 ) shopScrollY = 0;
		else if ( shopScrollY + 320 > shopHeight ) shopScrollY = shopHeight - 320;

		if ( shopMode == 0 ) showTip( 481 );
	}

	private static void updateCursor()
	{
		int previous = selectedSlot;
		int row = selectedSlot / columnCount;
		int column = selectedSlot % columnCount;

		if ( isActionPressed( 0 ) && row > 0 ) selectedSlot -= columnCount;
		if ( isActionPressed( 2 ) && column > 0 ) selectedSlot--;
		if ( isActionPressed( 1 ) && row < rowCount - 1 ) selectedSlot += columnCount;
		if ( isActionPressed( 3 ) && column < columnCount - 1 ) selectedSlot++;

		if ( previous != selectedSlot ) playSound( 51, 1 );

		// Up and left are already stopped at the grid edges, so this wrap only runs if
		// selectedSlot somehow falls outside 0..slotCount-1.
		if ( selectedSlot < 0 ) selectedSlot += slotCount;
		else if ( selectedSlot >= slotCount ) selectedSlot -= slotCount;

		// eased scrolling towards the selected slot
		shopTargetX = column * 50 - 120;
		// This is a damped spring: 10% of the distance is added to the velocity, then 80% of the
		// result is kept. Example: target 100, scroll 0, velocity 0 gives (0 + 10) * 80 / 100 = 8.
		// Integer division stops movement once the distance falls under 10 px.
		shopVelX = ( shopVelX + ( shopTargetX - shopScrollX ) * 10 / 100 ) * 80 / 100;
		shopScrollX += shopVelX;

		if ( shopScrollX < 0 ) shopScrollX = 0;
		else if ( shopScrollX + 240 > shopWidth ) shopScrollX = shopWidth - 240;

		// Centres the selected row vertically on a 320 px tall view.
		shopTargetY = rowRects[ row ][ 1 ] - 160;
		shopVelY = ( shopVelY + ( shopTargetY - shopScrollY ) * 10 / 100 ) * 80 / 100;
		shopScrollY += shopVelY;

		if ( shopScrollY < 0 ) shopScrollY = 0;
		else if ( shopScrollY + 320 > shopHeight ) shopScrollY = shopHeight - 320;
	}

	private static boolean tryBuy( int itemId, boolean commit )
	{
		if ( itemId < 0 ) return false;

		int price = cardCounts[ itemId ];

		boolean affordable;

		// The price is checked whenever commit is false. Money comes from inventory2[1][0] and is
		// only spent when commit is true.
		if ( ( affordable = inventory2[ 1 ][ 0 ] >= price ) && commit )
		{
			inventory2[ 1 ][ 0 ] -= price;
			addItem( itemId, 1, false );
		}

		return affordable;
	}

	private static void useItem( int itemId )
	{
		switch ( itemId )
		{
			case 10: case 16: case 17: case 19:
				return;

			case 11: case 12:
				return;

			case 13: case 14: case 21: case 23:
				return;

			case 15: case 18:
				return;

			case 20: case 24: case 25: case 26: case 27: case 28: case 29:
			{
				int roll;

				// Every branch returns, so the roll only advances the random generator.
				if ( ( roll = GameBase.randomRange( 0, 100 ) ) < 30 ) return;
				if ( roll < 60 ) return;
				return;
			}

			case 22:
				return;

			case 52: case 53: case 54: case 55: case 56: case 57:
			case 58: case 59: case 60: case 61: case 62:
				GameBase.randomRange( 0, 100 );
				break;

			default:
				break;
		}
	}

	private static void updateShop()
	{
		int row = selectedSlot / columnCount;
		int column = selectedSlot % columnCount;

		switch ( shopState )
		{
			case 0:
				updateCursor();

				if ( isActionPressed( 6 ) )
				{
					if ( shopMode == 1 )
					{
						// Leaving the shop goes to a different screen depending on shopMode.
						changeState( 16, 13, 0, 8, true, false );
						return;
					}

					changeState( 16, 6, 0, 1, true, true );
					return;
				}

				if ( isActionPressed( 4 ) )
				{
					int itemId = slotItems[ row ][ column ];

					if ( shopMode == 0 )
					{
						if ( tryBuy( itemId, false ) )
						{
							// The price is shown and a yes/no dialog opens. The purchase itself
							// waits for shopState 1.
							showMessage( formatText( 482, "{C}", String.valueOf( cardCounts[ itemId ] ) ) );
							setYesNo( true );
							shopState = 1;
							return;
						}

						if ( itemId >= 0 )
						{
							showNotice( formatText( 483, "{C}", String.valueOf( cardCounts[ itemId ] ) ) );
							return;
						}

						break;
					}

					if ( itemId != -1 )
					{
						useItem( itemId );
						return;
					}
				}

				break;

			case 1:
				if ( !hasStateFlag() )
				{
					if ( isConfirmed() )
					{
						showTip( 484 );
						int itemId;
						// The slot is emptied after a confirmed purchase even though tryBuy reads
						// the balance again. If the balance has dropped since, nothing is bought,
						// but the slot is still cleared.
						tryBuy( itemId = slotItems[ row ][ column ], true );
						slotItems[ row ][ column ] = -1;
					}

					shopState = 0;
				}

				break;

			default:
				break;
		}
	}

	private static void updateShopState()
	{
		switch ( subState )
		{
			case 0:
				initShop();
				subState = 1;
				return;

			case 1:
				updateShop();
				break;

			default:
				break;
		}
	}

	private static void drawShop( Graphics gr )
	{
		switch ( subState )
		{
			case 0: case 1:
				// Drawing in world coordinates needs the translate. The inverse translate
				// afterwards restores the origin for the softkeys and any later drawing.
				gr.translate( -shopScrollX, -shopScrollY );
				drawShopGrid( gr );
				gr.translate( shopScrollX, shopScrollY );
				break;

			case 2:
				drawShopInfo( gr );
				break;

			default:
				break;
		}

		setSoftkeys( -1, 24 );
	}

	private static void drawShopGrid( Graphics gr )
	{
		cachedBackdrops[ 2 ].drawFrame( gr, shopFrame, 0, 0, 0 );

		int slot = 0;
		boolean buying = shopMode == 0;

		for ( int row = 0; row < rowCount; row++ )
		{
			int y = rowRects[ row ][ 1 ];
			int x = rowRects[ row ][ 0 ];

			for ( int column = 0; column < columnCount; column++ )
			{
				int itemId = slotItems[ row ][ column ];
				Sprite icon = slotSprites[ row ][ column ];
				// Empty slots use a height of 0, so the avatar sits on the row baseline.
				int iconHeight = itemId >= 0 ? icon.getHeight() : 0;
				int offsetY = 0;
				int offsetX = 0;

				if ( slot == selectedSlot )
				{
					offsetX = 3;
					offsetY = -3;
				}

				if ( itemId >= 0 )
				{
					icon.setPosition( x + offsetX, y + offsetY );
					icon.draw( gr );
					icon.update();

					// The slot overlay is drawn under the avatar and again on top. Frames 3/4 mark
					// the selected slot, and 1/2 the others.
					if ( buying ) cachedBackdrops[ 2 ].drawFrame( gr, 1, x, y, 0 );
				}

				if ( slot == selectedSlot )
				{
					avatar.setPosition( x, y - iconHeight );
					avatar.draw( gr );
					avatar.update();
				}

				if ( itemId >= 0 )
				{
					if ( buying )
						cachedBackdrops[ 2 ].drawFrame( gr, slot == selectedSlot ? 3 : 1, x, y, 0 );
					else
						cachedBackdrops[ 2 ].drawFrame( gr, slot == selectedSlot ? 4 : 2, x, y, 0 );

					bodyBox.setStyle( slot == selectedSlot ? 2 : 0 );
					bodyBox.drawString( gr,
						buying ? String.valueOf( cardCounts[ itemId ] )
							: new StringBuffer().append( " x " ).append( inventory2[ 0 ][ itemId ] ).toString(),
						x + ( buying ? -8 : 0 ), y + 8, 17 );
				}

				x += 50;
				slot++;
			}
		}
	}

	private static void buildDrops()
	{
		clearEntries();
		dropSprites = new Sprite[ 87 ];
		dropIds = new int[ 87 ];

		for ( int i = 0, itemId = 0; i < 87; i++ )
		{
			itemId = i;

			// Only items with a non-negative card count that the player owns are shown. Other
			// entries of dropIds stay 0.
			if ( cardCounts[ itemId ] >= 0 &&
				 inventory2[ typeIndex( difficulty ) ][ itemId ] > 0 )
			{
				dropIds[ i ]   = itemId;
				dropSprites[ i ] = new Sprite( iconFor( itemId ), 0, 0 );
				dropSprites[ i ].setFrame( toCharCode( itemId ) );

				addDrop( itemId );
			}
		}
	}

	private static int findDropIndex( int itemId )
	{
		for ( int i = 0; i < dropIds.length; i++ )
			if ( dropIds[ i ] == itemId ) return i;

		return -1;
	}

	private static void addDrop( int itemId )
	{
		// The number of drops is capped at 150, and extra drops are dropped without notice.
		if ( drops.size() >= 150 ) return;

		int dropX = GameBase.randomRange( 0, 200 ),

			dropY = GameBase.randomRange( 0, 150 );

		short[] drop;

		( drop = makeEntry( itemId, GameBase.randomRange( 0, 2 ),
			dropX, 0, dropY ) )[ 3 ] = (short)maxDropValue( dropX, dropY );

		// keep the list ordered by descending y
		int i;

		// Walks past every entry whose y is at least dropY, so a new drop lands after existing
		// drops with an equal y. Example: ys [120, 80, 80, 30] with dropY 80 gives i = 3.
		for ( i = 0; i < drops.size() && dropY <= ( (short[])drops.elementAt( i ) )[ 4 ]; i++ ) { }

		drops.insertElementAt( drop, i );
	}

	private static int maxDropValue( int dropX, int dropY )
	{
		// With no overlapping drop the result stays 0, and a first drop always sits at offset 0.
		int value = 0, base = 0;

		int[] dropInfo = new int[ 4 ];

		short[] drop;

		for ( int i = 0; i < drops.size(); i++ )
		{
			fillDropInfo( drop = (short[])drops.elementAt( i ), dropInfo );

			if ( !containsPoint( dropInfo, dropX, dropY ) ) continue;

			// Drops stacked higher than the best so far are skipped. The new value is the covering
			// drop's stacked offset minus its item height, so each overlap moves the new drop
			// further up.
			if ( drop[ 3 ] > value ) continue;

			base = drop[ 3 ];
			value = base - getItemHeight( drop[ 0 ] );
		}

		return value;
	}

	private static void fillDropInfo( short[] drop, int[] dropInfo )
	{
		short itemId;

		// This relies on buildDrops having stored drop[0] in dropIds. An id that was never stored
		// gives -1, and indexing dropSprites with it throws.
		int index = findDropIndex( itemId = drop[ 0 ] );

		dropInfo[ 0 ] = drop[ 2 ];
		dropInfo[ 1 ] = drop[ 4 ];
		dropInfo[ 2 ] = dropSprites[ index ].getWidth();
		dropInfo[ 3 ] = getItemHeight( drop[ 0 ] );
	}
}
