/*
 * Runs a five-round aiming mini-game in which a drifting target is steered, fired on a zoomed
 * view, and knocks over pieces that can drag linked pieces with them. updateState and renderState
 * dispatch on GameScreen.currentState, and during play updateRound drives two counters in order
 * each tick: roundPhase for round start, zoom-in and scoring, then subPhase for aiming, firing,
 * zoom-out and hit checks. Piece data lives in parallel static arrays indexed by piece, filled by
 * loadPieces and advanced by updatePieces, checkHits and linkPiece. All state is static and is
 * shared with BattleScene and GameScreen.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScene extends BattleScene{

	/* pieces' constants */
	static final int[][][] groupIndexTable = { {{4, 5}, {2, 3}, {1}, {0}}, {{3, 4, 5}, {1, 2}, {0}},
    		{{6, 7, 8, 9}, {3, 4, 5}, {1, 2}, {0}}, {{8, 9, 10, 11}, {5, 6, 7}, {2, 3, 4}, {0, 1}}, 
    		{{10, 11, 12, 13, 14}, {6, 7, 8, 9}, {3, 4, 5}, {0, 1, 2}} };
	/**
	 * Twenty-five slots indexed by mode * 5 + cellIndex; every slot is null.
	 */
	static final int[][] emptyRows = { null, null, null, null, null, null, null, 
		null, null, null, null, null, null, null,
		null, null, null, null, null, null, null,
		null, null, null, null };
	
	/**
	 * Cursor hit rectangle as x, y, width, height, rebuilt by updateBounds from the cursor sprite
	 * frame.
	 */
	static int[]	playerBounds = null;
	/**
	 * Four ints per piece, x, y, width, height, inset by 2 pixels on each side of the piece's part
	 * span.
	 */
	static int[]	hitBoxes = null;
	/**
	 * Per piece: -1 not linked, 0 hit directly by the cursor, 1 reached through a link chain.
	 */
	static int[]	pieceLinked = null;
	
	/**
	 * Per round, per piece, the list of pieces a fall can pass on to; -1 entries are skipped.
	 */
	static short	branchTargets[][][] = null;
	/**
	 * Percent chances matching branchTargets entry for entry; at 100 or more a link also passes on
	 * from chained pieces.
	 */
	static short	branchChances[][][] = null;

	private final static byte AIM_MOVE_UP = 0;
	private final static byte AIM_MOVE_DOWN = 1;
	private final static byte AIM_MOVE_LEFT = 2;
	private final static byte AIM_MOVE_RIGHT = 3;
	
	/* local variables */
	static int 			viewWidth = 0;
	/**
	 * The zoom source is drawn at viewWidth by viewHeight; 480 by 544 is full size and draws the
	 * scene directly.
	 */
	static int 			viewHeight = 0;	
	/**
	 * Positive values make zoomView grow the view toward full size.
	 */
	static int 			zoomDirection = 1;
	
	static int 	offsetX=0, offsetY=0;
	/**
	 * 1 intro wait, 2 player animation, 0 aiming and waiting for pieces to settle, 4 score delay,
	 * 5 round over.
	 */
	static int 	roundPhase=0;
	/**
	 * 0 waiting for aim, 1 steering, 2 aim animation, 3 zoom out and hit test, 5 cursor animation,
	 * -1 done, which lets roundPhase 0 score the round.
	 */
	static int 	subPhase=0;
	/**
	 * Cursor position after firing, doubled away from 120, 136 by onFire.
	 */
	static int 	cursorX=0, cursorY=0;
	
	/**
	 * Which pass draws the cursor: 0 draws it inside renderScene behind the pieces, 3 draws it
	 * over the finished view in renderView.
	 */
	static int drawLayer = -1;
	
	/* round system */
	static int roundsLeft;

	/* pieces */
	static int areaHeight;
	
	/**
	 * Half the number of parts in the round's area frame, since each piece uses two parts.
	 */
	static int pieceCount;
	/**
	 * pieceX and pieceY hold the bottom centre of each piece in 8-bit fixed point, so 256 is one
	 * pixel.
	 */
	static int[] pieceX;
	static int[] pieceY;
	/**
	 * Velocities in the same fixed point; 1280 is 5 pixels per update.
	 */
	static int[] pieceVelX;
	static int[] pieceVelY;
	/**
	 * -1 gone, 0 resting, 1 flying, 3 playing a one-shot sequence that ends in 5, 4 playing a
	 * one-shot sequence that returns to 0.
	 */
	static int[] pieceState;
	/**
	 * Draw layer for drawPiecesInGroup; modes 1 and 2 also get a shadow, and mode 2 bounces once
	 * on the floor.
	 */
	static int[] pieceMode;
	/**
	 * Row from groupIndexTable; group 0 pieces wobble in place when a link reaches them instead of
	 * being launched.
	 */
	static int[] pieceGroup;
	static int[] pieceSprite;
	/**
	 * Palette set while the piece is drawn, from the part's flag.
	 */
	static int[] pieceFrame;
	static Sprite[] pieceSprites;
	
	/* target,aim */
	static int targetX = 0;
	static int targetY = 0;
	/**
	 * Aim speed in pixels per update, grown by adjustStep up to 6 and reset by selectSide and on
	 * release.
	 */
	static int stepX = 1;
	static int stepY = 1;
	/**
	 * Last aim direction, so a change of direction restarts the speed from 0.
	 */
	static int lastSide;
	static int aimOffsetX;
	static int aimOffsetY;
	
	/* target's movement */
	static int minX=0, maxX=0, minY=0, maxY=0;
	static int dirX = 0, dirY = 0;
	/**
	 * Updates left before the drift direction on each axis flips.
	 */
	static int turnTimerX = 0, turnTimerY = 0;
	
	/* cannon */
	static Sprite playerSprite = null;
	static Sprite aimSprite = null;
	
	/* pieces hit per round */
	static int[] piecesHit = null;
	
	/* scoring */
	static int streak = 0;
	/**
	 * Grows by 100 for every piece loaded in loadPieces.
	 */
	static int score;
	
	/* layout */
	static int boardX = 0, boardY = 0;
	static int boardW = 0, boardH = 0;
	
	/**
	 * Top of a part in frameSets[0], used to choose the cursor draw layer after a shot.
	 */
	static int floorY;
	
	
	public final void update() {
		MenuScene.updateState();
	}

	public final void render( Graphics g ) {
		MenuScene.renderState( g );
	}
	
	public final void loadAssetStep() {
		MenuScene.loadStateResources();
	}
	
	public final void unload() {
		MenuScene.releaseScene();
	}
	
	final void setupCell() {
		// Every slot is null, so choices is cleared for any mode and cellIndex in range.
		BattleScene.choices = emptyRows[ BattleScene.mode * 5 + BattleScene.cellIndex ];
	}

	final void drawOverlay( Graphics g, int x, int y ) {
		BattleScene.frameSets[3].drawFrame( g, 65, x, y, 0 );
		GameScreen.sprites[2].drawFrame( g, 36, x, y, 0 );
	}

	final boolean isOverlayReady() {
		// The overlay draws from frameSets[3], loaded at resource step 5, so it is not ready
		// before then.
		return BattleScene.frameSets != null && BattleScene.frameSets[3] != null;
	}


	private static void updateState() {
		// State 0 initialises and queues the message, 2 shows it, 3 plays rounds, 4 shows the
		// title, 5 shows results and 8 handles the end screen.
		switch ( GameScreen.currentState ) {
		case 0:
			/* 初始化 */
			MenuScene.initLevel();
			MenuScene.resetLevel( 0 ); /* round 0 */
			GameScreen.setScreen( 7, 2 );
			BattleScene.playCellSound();
			break;
		case 2:
			if ( MenuScene.isMessageDone() ) {
				// Counters restart so round 0's phase waits measure from the start of play.
				BattleScene.tick = 0;
				BattleScene.elapsed = 0;
				GameScreen.queueScreen( 7, 3 );
			}
			break;
		case 3:
			if ( MenuScene.updateRound() ) {
				// Once the fifth round is done, the title is started with the rank taken from the
				// summed round scores.
				BattleScene.startTitle( 607, MenuScene.getLevelRank() );
			}
			break;
			
		case 4:
			if ( BattleScene.updateIntro() ) {
				BattleScene.initPhase();
				GameScreen.queueScreen( 7, 5 );
			}
			break;
		case 5:
			if ( MenuScene.isResultDone() ) {
				BattleScene.checkPurchase();
				GameScreen.queueScreen( 7, 8 );
			}
			break;
		case 8:
			if ( MenuScene.isEndDone() ) {
				BattleScene.setupTransition();
			}
			break;
		}
	}	
	
	
	private static void renderState( Graphics g ) {
		switch ( GameScreen.currentState ) {
		case 2:
			MenuScene.renderMessage( g );
			break;
		case 3:
			MenuScene.renderPlaying( g );
			break;
		case 4:
			MenuScene.renderPlaying( g );
			BattleScene.drawTitle( g );
			break;
		case 5:
			MenuScene.renderResults( g );
			break;
		case 8:
			MenuScene.renderEnd( g );
			break;
		}
		// The rounds-left counter and the HUD are drawn after the state-specific drawing, in every
		// state.
		MenuScene.drawRoundsLeft( g );
		BattleScene.drawHud( g );
	}
	
	
	private static void loadStateResources() {
		int i;
		// One resource step per call, keyed by GameScreen.currentIndex; later steps use the frame
		// sets that earlier steps loaded.
		switch ( GameScreen.currentIndex ) {
		case 0 :
			BattleScene.allocate( 6 );
			break;
		case 1 :
			BattleScene.frameSets[ 1 ] = GameScreen.loadSpriteDefault( "/14", 1 );
			break;
		case 2 :
			BattleScene.frameSets[ 2 ] = GameScreen.loadSpriteDefault( "/14", 2 );
			break;
			
		case 4 :
			BattleScene.frameSets[ 0 ] = GameScreen.loadSpriteDefault( "/14", 0 );
			break;
		case 5 :
			BattleScene.frameSets[ 3 ] = GameScreen.loadSpriteDefault( "/14", 3 );
			break;
		case 6:
			BattleScene.frameSets[4] = GameScreen.loadSprite( "/14", 4, false );
			// The cursor frame set is drawn at alpha 175 and the shadow set at 127 below.
			BattleScene.frameSets[4].setAlpha(0, 175);
			GameScreen.initSprite( BattleScene.frameSets[4] );
			
			BattleScene.frameSets[5] = GameScreen.loadSprite( "/14", 5, false );
			BattleScene.frameSets[5].setAlpha(0, 127);
			GameScreen.initSprite( BattleScene.frameSets[5] );
			break;
		case 7 :
			// The back buffer is dropped here so it is rebuilt at full size when setView next
			// renders the zoom source.
			GameScreen.backBuffer = null;
			break;
		case 8 :
			GameBase.openResource( "/14" );
			// offsets is loaded first, from index 7 plus tableOffset. Per-round targets come from 8
			// to 12 and chances from 13 to 17.
			BattleScene.offsets = (int[])GameBase.readObject( 7 + BattleScene.tableOffset );
			/* load levels' data */
				branchTargets = new short[ 5 ][ ][ ];
				branchChances = new short[ 5 ][ ][ ];
			for ( i = 0; i < 5; i++ ) {
				branchTargets[ i ] = (short[][])GameBase.readObject( 8 + BattleScene.tableOffset + i );
				branchChances[ i ] = (short[][])GameBase.readObject( 13 + BattleScene.tableOffset + i );
			}
			GameBase.closeResource();
			break;
		}
	}


	private static void releaseScene() {
		// All per-scene arrays and sprites are dropped so System.gc can reclaim them before the
		// next scene.
		BattleScene.releaseResources();
		playerBounds = null;
		hitBoxes = null;
		pieceX = null;
		pieceY = null;
		pieceVelX = null;
		pieceVelY = null;
		pieceState = null;
		pieceMode = null;
		pieceGroup = null;
		pieceSprite = null;
		pieceFrame = null;
		pieceLinked = null;
		pieceSprites = null;
		playerSprite = null;
		aimSprite = null;
		BattleScene.roundScores = null;
		piecesHit = null;
		GameScreen.backBuffer = null;
		GameScreen.gfx = null;
		branchTargets = null;
		branchChances = null;
		
		System.gc();
	}


	/*** initialize ***/

	
	private static void initLevel() {
		int i;
		// Fifteen slots match the largest piece index, 14, in groupIndexTable.
		BattleScene.enterStage( 5 );
		playerSprite = new Sprite( BattleScene.frameSets[ 1 ], 0, 0, 2 );
		aimSprite = new Sprite( BattleScene.frameSets[ 1 ], 0, 0, 2 );
		BattleScene.sprites[3] = new Sprite( BattleScene.frameSets[3], 0, 0, 2 );
		
		pieceSprites = new Sprite[ 15 ];
		for( i = 0; i < 15; i++) pieceSprites[i] = new Sprite( BattleScene.frameSets[3], 0, 0, 2 );
		playerBounds = new int[ 4 ];
		hitBoxes = new int[ 15 * 4 ];
		pieceX = new int[ 15 ];
		pieceY = new int[ 15 ];
		pieceVelX = new int[ 15 ];
		pieceVelY = new int[ 15 ];
		pieceState = new int[ 15 ];
		pieceMode = new int[ 15 ];
		pieceGroup = new int[ 15 ];
		pieceSprite = new int[ 15 ];
		pieceFrame = new int[ 15 ];
		pieceLinked = new int[ 15 ];
		int[] list = new int[ 4 ];
		// The board position comes from a part in frameSets[0], and its size from a part in
		// frameSets[2]; clearRect resets the scratch list between reads.
		BattleScene.frameSets[0].getPartRect( 1, 0, list, 0 );
		boardX = list[0];
		boardY = list[1];
		GameScreen.clearRect( list );
		BattleScene.frameSets[2].getPartRect( 0, 0 , list, 0 );
		
		boardW = list[2];
		boardH = list[3];
		GameScreen.clearRect( list );
		BattleScene.frameSets[0].getPartRect( 1, 1 , list, 0 );
		floorY = list[1];
		piecesHit = new int[ 5 ];
		streak = 0;
		score = 0;
		
		// Effect 0 follows the target while aiming, and effect 1 is placed under it.
		BattleScene.spawnEffectAt( 0, 3 );
		BattleScene.spawnEffectAt( 1, 1 );
	}


	private static void resetLevel( int i ) {
		// Index i picks the groupIndexTable row for group lookup, while the area frame follows
		// BattleScene.round.
		loadPieces( 0, 0, i );
		playerSprite.setSequence( 0, -1 );
		aimSprite.setSequence( 6, -1 );
		BattleScene.sprites[3].setSequence( -1, -1 );
		// The view starts at full size, so renderView draws the scene directly until the zoom
		// starts.
		viewWidth = 480;
		viewHeight = 544;
		/* target,aim */
		targetX = 120;
		targetY = 136;
		stepX = 1;
		stepY = 1;
		cursorX = targetX;
		cursorY = targetY;
		/* target's movement */
		dirX = ( GameBase.randomRange( 0, 100 ) < 50 ) ? 1 : -1;
		dirY = ( GameBase.randomRange( 0, 100 ) < 50 ) ? 1 : -1;
		turnTimerX = GameBase.randomRange( 40, 50 );
		turnTimerY = GameBase.randomRange( 40, 50 );
		for ( int j = 0; j < 4; j++ ) playerBounds[j] = 0;
		BattleScene.resetState();
		roundPhase = 1;
		subPhase = 0;
		drawLayer = 3;
		// All pieces start unlinked, so linkPiece ignores them until checkHits or a link marks
		// them.
		for ( int j = 0; j < pieceLinked.length; j++ ) pieceLinked[ j ] = -1;
		piecesHit[ BattleScene.round ] = 0;
		// Round 0 shows 5, round 4 shows 1; firing lowers it by one more in updateSubPhase.
		roundsLeft = 5 - i;
	}
	

	/*** load & start ***/
	
	private static boolean isMessageDone() {
		return BattleScene.updateMessage();
	}
	
	
	private static void renderMessage( Graphics g ) {
		MenuScene.renderView( g );
		BattleScene.drawMessage( g );
	}



	/*** play round ***/

	
	private static boolean updateRound() {
		// roundPhase runs before subPhase, so a subPhase of -1 set on this tick is scored on the
		// next.
		MenuScene.updateRoundPhase();
		updateSubPhase();
		updatePieces();
		BattleScene.announceRank( MenuScene.getLevelRank() );
		
		// Round 4 is the last: five rounds run, then stageDone ends play.
		if( roundPhase == 5 ) {
			if ( BattleScene.round >= 4 ) {
				BattleScene.stageDone = true;
			} else {
				BattleScene.round++;
				MenuScene.resetLevel( BattleScene.round );
			}
		}
		
		BattleScene.tick++;
		return BattleScene.stageDone;
	}


	private static void renderPlaying( Graphics g ) {
		MenuScene.renderView( g );
		BattleScene.drawPopups( g );
	}
	
	
	/*** transition ***/

	
	private static boolean isResultDone() {
		return BattleScene.updatePhase();
	}
	
	
	private static void renderResults( Graphics g ) {
		BattleScene.drawPhase( g );
	}
	
	
	/*** end ***/

	
	private static boolean isEndDone() {
		return BattleScene.confirmPurchase();
	}
	
	
	private static void renderEnd( Graphics g ) {
		BattleScene.drawPurchase( g );
	}
	
	
	/*** beginning of process ***/
	

	private static void updateRoundPhase() {
		/* game status processing */
		switch ( roundPhase ) {
		case 0:
			/* roundPhase start */
			if( subPhase == -1 ) {

				/* check objects mobility */
				boolean b = true;
				// Scoring waits until every piece is gone, finished or resting, so flying pieces
				// and running sequences hold the round open.
				for ( int j = 0; j < pieceCount; j++ ) {
					if ( pieceState[ j ] != -1 && pieceState[ j ] != 5 && pieceState[ j ] != 0 ) {
						b = false;
						break;
					}
				}

				if ( b ) {
					/* check number of objects disappeared in round */
					for ( int j = 0; j < pieceCount; j++ ) {
						// Pieces that fell off screen (-1) or finished their one-shot sequence (5)
						// count as hit.
						if ( pieceState[ j ] == -1 || pieceState[ j ] == 5 ) piecesHit[ BattleScene.round ]++;
					}
					// Clearing every piece extends the streak; anything less resets it.
					if ( piecesHit[ BattleScene.round ] == pieceCount ) {
						streak++;
					} else {
						streak = 0;
					}				
					
					BattleScene.tick = 0;
					BattleScene.roundScores[ BattleScene.round ] = computeRoundScore();
					// The round score pops up at 120, 136, the centre of the view.
					BattleScene.addPopup( BattleScene.roundScores[ BattleScene.round ], 120, 136 );
					roundPhase = 4;
				}
			}
			break;
		case 1:
			// tick counts from 0 after resetState; the phase waits more than 5 updates before the
			// player animation.
			if ( BattleScene.tick > 5 ) {
				BattleScene.tick = 0;
				playerSprite.setSequence( 1, 1 );
				roundPhase = 2;
			}
			break;
		case 2:
			if ( playerSprite.isSequenceDone() ) {
				if ( BattleScene.tick > 5 ) {
					aimSprite.setSequence( 5, -1 );
					// Renders the full scene off screen and shows its 240 by 272 centre, zooming
					// in for aiming.
					MenuScene.setViewSize( 240, 272, 0 );
					roundPhase = 0;
				}
			}
			break;
		case 4:
			// A delay of over 30 updates shows the score popup before the next round.
			if ( BattleScene.tick > 30 ) {
				roundPhase = 5;
			}
			break;
		default:
		}
	}

	/*** subPhase processing ***/
	

	private static void updateSubPhase() {

		/* subPhase processing */
		switch ( subPhase ) {
		case 0:
			/* roundPhase start */
			if ( roundPhase == 0 ) {
				subPhase = 1;
			} 
			break;
		case 1:
			if ( handleAimInput() ) {
				// Round 0 leaves 4, round 4 leaves 0.
				MenuScene.roundsLeft = 5 - BattleScene.round -1;
				/* complete */
				GameScreen.scene.onFire();
			}
			break;
		case 2:
			if ( isAimReady() ) {
				GameScreen.playSound( 22, 1 );
				BattleScene.sprites[3].setSequence( 20, -1 );
				subPhase = 3;
			}
			break;
		case 3:
			if ( isZoomDone() ) {
				MenuScene.checkHits();
				BattleScene.sprites[3].setSequence( 23, 1 );
				subPhase = 5;
				// If the cursor's lower edge sits more than 112 pixels above floorY, the cursor is
				// drawn behind the pieces; otherwise it goes over the whole view.
				if ( playerBounds[1] + playerBounds[3] < floorY - 112 ) {
					drawLayer = 0;
				} else {
					drawLayer = 3;
				}
			}									
			break;
		case 5:
			if ( isSpriteDone() ) {
				subPhase = -1;
			}									
			break;
		default:
		}
	}
	

	private static void drawCursorLayer( Graphics g, int i ) {
		// Called from renderScene with 0 and from renderView with 3, so the cursor is drawn in
		// only one of the two passes.
		if ( drawLayer != i ) return;

		if ( subPhase == 1 ) {
			// While steering, a single frame is drawn at the target plus aimOffset; afterwards the
			// animated cursor sprite is drawn at cursorX, cursorY.
			int x = targetX + aimOffsetX;
			int y = targetY + aimOffsetY;
			BattleScene.frameSets[4].drawFrame( g, 0, x, y, 0 );
		} else {
			BattleScene.sprites[3].setPosition( cursorX, cursorY );
			BattleScene.sprites[3].draw( g );
			BattleScene.sprites[3].update();
		}
	}


	private static void adjustStep( boolean horizontal ) {
		// Holding a direction adds 1 per update, so moves go 1, 2, ... up to 6 pixels; a fresh
		// direction starts at 0 after selectSide.
		if ( horizontal ) {
			stepX++;
		} else {
			stepY++;
		}
		stepX = ( stepX > 6 ) ? 6 : ( stepX < 0 ) ? 0 : stepX;
		stepY = ( stepY > 6 ) ? 6 : ( stepY < 0 ) ? 0 : stepY;
	}
	
	
	private static void moveTarget() {
		if ( BattleScene.tick % 1 == 0 ) {
			// Both timers fall by one per update, and at zero the axis reverses and a new 40 to 50
			// update wait is drawn.
			turnTimerX--;
			turnTimerY--;
		}
		if ( turnTimerX <= 0 ) {
			dirX *= -1;
			turnTimerX = GameBase.randomRange( 40, 50 );
		}
		if ( turnTimerY <= 0 ) {
			dirY *= -1;
			turnTimerY = GameBase.randomRange( 40, 50 );
		}
		// The drift adds up to a few pixels per update in the current direction on top of player
		// input.
		targetX += dirX * GameBase.randomRange( 0, 2 ) * (( BattleScene.tick % 1 == 0 ) ? 1 : 0);
		targetY += dirY * GameBase.randomRange( 0, 2 ) * (( BattleScene.tick % 1 == 0 ) ? 1 : 0);
		/* limit view */
		// minX,Y & maxX,Y
		if ( targetX <= minX ) {
			dirX = 1;
			turnTimerX = GameBase.randomRange( 40, 50 );
		} else if ( targetX >= maxX ) {
			dirX = -1;
			turnTimerX = GameBase.randomRange( 40, 50 );
		}
		if ( targetY <= minY ) {
			dirY = 1;
			turnTimerY = GameBase.randomRange( 40, 50 );
		}else if ( targetY >= maxY ) {
			dirY = -1;
			turnTimerY = GameBase.randomRange( 40, 50 );
		}
	}

	
	/*** actions ***/

	
	final void onFire() {
		// Doubles the distance from the view centre 120, 136; for example targetX 150 becomes 180
		// and targetX 100 becomes 80.
		cursorX = targetX = ( 120 + (( targetX - 120 ) << 1) );
		cursorY = targetY = ( 136 + (( targetY - 136 ) << 1) );
		/* aim */
		if ( cursorX < 120 ) {
			BattleScene.sprites[3].setSequence( 22, 1 );
		} else {
			BattleScene.sprites[3].setSequence( 21, 1 );
		}
		subPhase = 2;
		// Size 240 by 272 with a positive direction makes zoomView grow the view; the zoom source
		// from roundPhase 2 is reused, not re-rendered.
		MenuScene.setView( 240, 272, 1, false );
	}


	private static boolean handleAimInput() {
		boolean pressedOk = false;
		/* move aim */
		if ( GameScreen.isActionHeld( 0 ) ) {
			MenuScene.selectSide( AIM_MOVE_UP );
			targetY -= stepY;
			adjustStep( false );
			BattleScene.spawnEffect( 0 );
		} else if ( GameScreen.isActionHeld( 1 ) ) {
			MenuScene.selectSide( AIM_MOVE_DOWN );
			targetY += stepY;
			adjustStep( false );
			BattleScene.spawnEffect( 0 );
		} else if ( GameScreen.isActionHeld( 2 ) ) {
			MenuScene.selectSide( AIM_MOVE_LEFT );
			targetX -= stepX;
			adjustStep( true );
			BattleScene.spawnEffect( 0 );
		} else if ( GameScreen.isActionHeld( 3 ) ) {
			MenuScene.selectSide( AIM_MOVE_RIGHT );
			targetX += stepX;
			adjustStep( true );
			BattleScene.spawnEffect( 0 );
		} else if ( GameScreen.isActionPressed( 4 ) ) {
			pressedOk = true;
			BattleScene.spawnEffect( 1 );
			BattleScene.stopEffects();
		} else {
			// With no input the speed returns to 1 on both axes.
			stepY = 1;
			stepX = 1;
		}
		MenuScene.moveTarget();
		/* limit targeta movement to area */
		targetX = targetX > maxX ? maxX : targetX < minX ? minX : targetX;
		targetY = targetY > maxY ? maxY : targetY < minY ? minY : targetY;
		// use for display
		BattleScene.moveEffect( 0, targetX, targetY );
		// Effect 1 follows 30 pixels below the target only after effect 0 has finished.
		if ( BattleScene.isEffectDone( 0 ) ) BattleScene.moveEffect( 1, ( targetX +0 ), ( targetY +30 ) );
		return pressedOk;
	}


	private static boolean isAimReady() {
		return BattleScene.sprites[3].isSequenceDone();
	}

	
	private static boolean isZoomDone() {
		// The hit rectangle is refreshed each zoom step from the cursor sprite's current frame.
		updateBounds();
		MenuScene.zoomView();
		// From 240 by 272, width reaches 480 after 6 steps and height reaches 544 after 7, since
		// 542 plus 45 clamps to 544.
		return viewWidth == 480 && viewHeight == 544;
	}
	
	
	private static boolean isSpriteDone() {
		return BattleScene.sprites[3].isSequenceDone();
	}
	
	
	/*** game logic ***/

	
	private static void checkHits() {
		int[] list =new int[ 4 ];
		boolean b = false;
		for ( int i = 0; i < pieceCount; i++ ) {
			/* all hit object is set linked */
			System.arraycopy( hitBoxes, i * 4, list, 0, 4 );
			list[0] -= 120;
			list[1] -= 136 ;
			if( GameScreen.intersects( playerBounds, list ) ) {
				// Direct hits are drawn in the back layer, marked as link roots and launched
				// upward.
				pieceMode[i] = 0;
				pieceLinked[ i ] = 0;
				MenuScene.launchPiece( i, GameBase.randomRange( 1280, 2560 ), -GameBase.randomRange( 5120, 7680 ) );
			}
		}
		/* link hit objects */
		for ( int i = 0; i < pieceCount; i++ ) {
			// Every flying piece tries its links; linkPiece returns at once for pieces with no
			// link mark.
			if( pieceState[i] == 1 ) {
				b = true;
				linkPiece( i );
			}
		}
		if ( b ) GameScreen.playSound( 26, 1 );
	}
	


	/*** pieces ***/

	
	private static void loadPieces( int x, int y, int i ) {
		// Frame 48 plus the round holds the piece parts and the play area.
		final int area = 48 +BattleScene.round;
		int j;
		pieceCount = ( BattleScene.frameSets[3].getPartCount( area ) >> 1 );

		score += pieceCount * 100;

		// The flag bit is held only while piece points are read, and is cleared before
		// getFrameRect runs.
		BattleScene.frameSets[3].flags |= 0x4000;
		for( j=0; j < pieceCount; j++ ) {
			// dx spans from the left of part 2j to the right of part 2j+1, and dy is the height of
			// part 2j.
			final int dx = BattleScene.frameSets[3].getPartXAt( area, (j << 1) +1 ) + BattleScene.frameSets[3].getPartWidthAt( area, (j << 1) +1 ) - BattleScene.frameSets[3].getPartXAt( area, (j << 1) );
			final int dy = BattleScene.frameSets[3].getPartHeightAt( area, (j << 1) );
			// The shift binds after the additions, so the whole pixel sum becomes fixed point;
			// pieces are stored in reverse, so part pair j fills slot pieceCount-1-j.
			pieceX[ (pieceCount -1 -j) ] = x + BattleScene.frameSets[3].getPartXAt( area, (j << 1) ) +( dx >> 1 ) << 8;
			pieceY[ (pieceCount -1 -j) ] = y + BattleScene.frameSets[3].getPartYAt( area, (j << 1) ) +dy << 8;
			pieceState[ (pieceCount -1 -j) ] = 0;
			pieceMode[ (pieceCount -1 -j) ] = 1;
			pieceGroup[ (pieceCount -1 -j) ] = MenuScene.findGroup( (pieceCount -1 -j), i );
			pieceSprite[ (pieceCount -1 -j) ] = BattleScene.frameSets[3].getPartIdAt( area, (j << 1) );
			pieceFrame[ (pieceCount -1 -j) ] = BattleScene.frameSets[3].getFlagAt( area, (j << 1) );

			pieceSprites[ (pieceCount -1 -j) ].loopSequence( 0 +pieceSprite[ (pieceCount -1 -j) ] );

			// The hit box is the piece span with 2 pixels cut from each side, and its top is dy
			// above the bottom-centre anchor.
			hitBoxes[( (pieceCount -1 -j) * 4 ) +0] = ( pieceX[ (pieceCount -1 -j) ] >> 8) -( dx >> 1 ) +2;
			hitBoxes[( (pieceCount -1 -j) * 4 ) +1] = ( pieceY[ (pieceCount -1 -j) ] >> 8) -dy +2;
			hitBoxes[( (pieceCount -1 -j) * 4 ) +2] = dx -4;
			hitBoxes[( (pieceCount -1 -j) * 4 ) +3] = dy -4;
		}
		
		BattleScene.frameSets[3].flags &= ~0x4000;
		int[]	pList = new int[ 4 ];
		BattleScene.frameSets[3].getFrameRect( pList, area, x, y, 0 );
		// The area frame height is used as the floor line for bounces and shadows.
		areaHeight = pList[3];
		BattleScene.frameSets[3].getPartRect( area, 0, pList, 0 );/* gameArea*/
		// Maps area edges into view coordinates at half scale; for example a left edge of 40 gives
		// minX 120 + (-200 >> 1) = 20.
		minX = 120 +( (pList[0] +0 -240 ) >> 1 );
		minY = 136 +( (pList[1] +0 -272) >> 1 );
		maxX = 120 +( (pList[0] +pList[2] +0 -240 ) >> 1 );
		maxY = 136 +( (pList[1] +pList[3] +0 -272) >> 1 );
	}

	
	private static int findGroup( int i, int j ) {
		int k, l;
		for( k=0; k < groupIndexTable[j].length; k++ ) {
			// Returns the first matching row; an index in no row gives -1.
			for( l=0; l < groupIndexTable[j][k].length; l++ ) if( i == groupIndexTable[j][k][l] ) return k;
		}
		return -1;
	}
	
	
	private static void updatePieces() {
		for( int j=0; j < pieceCount; j++ ) {
			switch ( pieceState[j] ) {
			// Flying pieces move, then gain 1280 of downward speed per update as gravity.
			case 1:
				pieceX[ j ] += pieceVelX[ j ];
				pieceY[ j ] += pieceVelY[ j ];
				pieceVelY[ j ] += 1280;

				// Mode 2 bounces once on reaching the floor, with a new random sideways speed, and
				// becomes mode 3 so it falls through the floor next time.
				if ( pieceMode[ j ] == 2 && pieceY[ j ] >= ( areaHeight << 8) ) {
					GameScreen.playSound( 27, 1 );/* bounce on the floor */
					pieceVelY[ j ] *= -1;
					pieceVelX[ j ] = GameBase.randomRange( -1280, 1280 );
					pieceMode[ j ] = 3;
				} else {/* out of screen */
					// A piece below 544 pixels is hidden and marked gone, which counts as hit.
					if ( pieceY[ j ] > 544 <<8) {
						pieceSprites[j].setSequence( -1, -1 );
						pieceState[j] = -1;
					}
				}
				break;
			case 3:
				// A finished one-shot sequence in state 3 counts as hit, while state 4 returns the
				// piece to its resting loop.
				if ( pieceSprites[ j ].isSequenceDone() ) pieceState[ j ] = 5;
				break;
			case 4:
				if ( pieceSprites[ j ].isSequenceDone() ) {
					pieceSprites[ j ].setSequence( 0 +pieceSprite[ j ], -1 );
					pieceState[ j ] = 0;
				}
				break;
			}
		}
	}
	
	
	private static void renderPieces( Graphics g ) {
		MenuScene.setOffset( g );
		// Slots run high to low, which walks the parts in load order since loadPieces stored them
		// in reverse.
		int j = pieceCount -1;
		while( j >= 0 ) {
			if ( pieceMode[ j ] == 1 || pieceMode[ j ] == 2 ) {
				// Shadows are drawn at the piece's x on the floor line, for pieces in modes 1 and
				// 2.
				BattleScene.frameSets[5].drawFrame( g, 0, ( pieceX[ j ] >> 8) +offsetX, areaHeight +offsetY, 0 );
			}
			j--;
		}
	}
	
	
	private static void drawPiecesInGroup( Graphics g, int k ) {
		int j = pieceCount -1;
		while( j >= 0 ) {
			if ( pieceMode[ j ] == k ) {
				// The palette is set per piece and reset to 0 afterwards, so other draws from
				// frameSets[3] are unaffected.
				BattleScene.frameSets[3].setPalette( pieceFrame[ j ] );
				pieceSprites[ j ].setPosition( ( pieceX[ j ] >> 8 ) +offsetX, ( pieceY[ j ] >> 8) +offsetY );
				pieceSprites[ j ].draw( g );
				BattleScene.frameSets[3].setPalette( 0 );
				pieceSprites[ j ].update();
			}
			j--;
		}
	}
	
	
	private static void launchPiece( int j, int speedX, int speedY ) {
		// k picks both the fall animation, 2 + 2k after the piece's base sequence, and the
		// sideways direction, left, none or right.
		int k = GameBase.randomRange( 0, 3 );
		int l = 2 +k * 2 +pieceSprite[ j ];
		pieceSprites[ j ].setSequence( l, -1 );
		switch( k ) {
		case 0:
			pieceVelX[ j ] = -speedX;
			break;
		case 1:
			pieceVelX[ j ] = 0;
			break;
		case 2:
			pieceVelX[ j ] = speedX;
			break;
		}
		pieceVelY[ j ] = speedY;
		pieceState[ j ] = 1;
	}
	
	
	private static void linkPiece( int j ) {
		// Only linked pieces pass the fall on; each target is marked 1 before recursing so it can
		// pass it on in turn.
		if ( pieceLinked[ j ] == -1 ) return;
		int seq = 0;
		for( int k=0; k < branchTargets[ BattleScene.round ][ j ].length; k++ ) {
			final short l = branchTargets[ BattleScene.round ][ j ][ k ];
			final short chance = branchChances[ BattleScene.round ][ j ][ k ];
			// Chained pieces pass on only entries of 100 or more, while a directly hit piece rolls
			// every chance.
			if ( l != -1 &&  ( pieceLinked[ j ] !=1 || chance >= 100 ) && GameBase.randomRange( 0, 100 ) < chance ) {
				if( pieceGroup[ l ] == 0 || pieceState[ l ] == 1 ) {
					// A resting group 0 target wobbles, half the time ending as hit with a
					// one-shot sequence and half the time returning to rest.
					if ( pieceGroup[ l ] == 0 && pieceState[ l ] == 0 ) {
						if ( GameBase.randomRange( 0, 100 ) < 50 ) {
							seq = GameBase.randomRange( 0, 100 ) < 50 ?12:18;
							seq += pieceSprite[ l ];
							pieceSprites[ l ].setSequence( seq, 1 );
							pieceState[  l ] = 3;
							pieceMode[ l ] = 3;
						} else {
							seq = GameBase.randomRange( 0, 100 ) < 50 ?10:16;
							seq += pieceSprite[ l ];
							pieceSprites[ l ].setSequence( seq, 1 );
							pieceState[ l ] = 4;
							pieceMode[ l ] = 1;
						}
					} else {
						// A target that is already flying, or a group 0 target that is not
						// resting, is skipped without being linked.
						continue;
					}
				} else {
					// Other targets topple with half the sideways speed and no upward push, either
					// bouncing on the floor or falling through.
					pieceMode[ l ] = ( GameBase.randomRange( 0, 100 ) < 50 ) ? 2 : 3;
					MenuScene.launchPiece( l, GameBase.randomRange( 1280, 2560 ) >> 1, 0 );
				}
				pieceLinked[ l ] = 1;
				MenuScene.linkPiece( l );
			}
		}
	}
	
	
	/*** CANNON ***/
	
	
	private static void updateBounds() {
		// The frame's edges come back as left, top, right, bottom, so after the 2-pixel inset the
		// last two become width and height.
		BattleScene.frameSets[3].getFrameRect( playerBounds, BattleScene.sprites[3].sequence, BattleScene.sprites[3].frameIndex, cursorX, cursorY, 0 );
		playerBounds[0] +=2;/* safe edge */
		playerBounds[1] +=2;
		playerBounds[2] -=2;
		playerBounds[3] -=2;
		playerBounds[2] = playerBounds[2] -playerBounds[0];/* width,heigh */
		playerBounds[3] = playerBounds[3] -playerBounds[1];
	}
	
	
	private static void setOffset( Graphics g ) {
		// Drawing into the off-screen buffer uses scene coordinates; any other target is shifted
		// by -120, -136 to show the scene's centre.
		if( g != GameScreen.gfx ) {
			offsetX = -120;
			offsetY = -136;
		} else {
			offsetX = 0;
			offsetY = 0;
		}
	}
	
	
	private static void renderScene( Graphics g ) {
		MenuScene.setOffset( g );
		// Layers go background, back cursor, mode 0 pieces, frame 1, shadows, mode 1 pieces, frame
		// 3, player, counter, aim, then modes 2 and 3 on top.
		BattleScene.frameSets[ 0 ].drawFrame( g, 0, offsetX, offsetY, 0 );
		MenuScene.drawCursorLayer( g, 0 );
		MenuScene.drawPiecesInGroup( g, 0 );
		BattleScene.frameSets[ 0 ].drawFrame( g, 1, offsetX, offsetY, 0 );
		MenuScene.renderPieces( g );
		MenuScene.drawPiecesInGroup( g, 1 );
		BattleScene.frameSets[ 0 ].drawFrame( g, 3, offsetX, offsetY, 0 );
		playerSprite.setPosition( offsetX, offsetY );
		playerSprite.draw( g );
		playerSprite.update();
		MenuScene.drawCounter( g );
		aimSprite.setPosition( offsetX, offsetY );
		aimSprite.draw( g );
		aimSprite.update();
		MenuScene.drawPiecesInGroup( g, 2 );
		MenuScene.drawPiecesInGroup( g, 3 );
	}
	
	
	/* set viewPort pinch in, pinch out */
	private static void setViewSize( int width, int height, int direction ) {
		MenuScene.setView( width, height, direction, true );
	}
	
	
	private static void setView( int width, int height, int direction, boolean invalidate ) {
		viewWidth = width;
		viewHeight = height;
		zoomDirection = direction;
		// The full 480 by 544 scene is rendered off screen and handed over as the scaled-draw
		// source, then the buffer reference is dropped.
		if( invalidate ) {
			/* render the full scene off screen and use it as the zoom source */
			GameScreen.createOffscreenImage( 480, 544 );
			MenuScene.renderScene( GameScreen.gfx );
			GameScreen.loadSourceImage( GameScreen.backBuffer );
			GameScreen.backBuffer = null;
		}
	}
	
	
	private static void selectSide( int i ) {
		if( lastSide == i ) return;
		lastSide = i;
		stepY = 0;
		stepX = 0;
	}
	

	private static int getLevelRank() {
		// The rank is the segment of the offsets table that holds the sum of round scores.
		return BattleScene.findSegment( BattleScene.sumRoundScores(), BattleScene.offsets );
	}

	
	/* perform zoom */
	private static void renderView( Graphics g ) {
		// At full size the scene is drawn live; otherwise the stored source is drawn scaled about
		// 120, 136.
		if ( viewWidth == 480 && viewHeight == 544 ) {
			MenuScene.renderScene( g );
		} else {
			if ( GameScreen.backBuffer != null ) {
				GameScreen.loadSourceImage( GameScreen.backBuffer );
				GameScreen.backBuffer = null;
			}
			GameScreen.drawScaledImage( g, 120, 136, viewWidth, viewHeight, 3 );
		}
		/* draw cursor and selected answer */
		MenuScene.drawCursorLayer( g, 3 );
		// The bottom frame is drawn so its lower edge sits at y 320.
		BattleScene.frameSets[0].drawFrame( g, 2, 0, 320 -BattleScene.frameSets[0].getFrameHeight( 2 ), 0 );
	}
	
	
	/* target zoom */
	private static void zoomView() {
		if ( zoomDirection > 0 ) {
			// Each step adds 40 to the width and 45 to the height until full size.
			if ( viewWidth < 480 ) viewWidth += 40;
			if ( viewHeight < 544 ) viewHeight += 45;
		} else
		if ( zoomDirection > 0 ) {
			if ( viewWidth > 240 ) viewWidth -= 40;
			if ( viewHeight > 272 ) viewHeight -= 45;
		}
		/* limit view */
		viewWidth = viewWidth > 480 ? 480 : viewWidth < 240 ? 240 : viewWidth;//clamp value
		viewHeight = viewHeight > 544 ? 544 : viewHeight < 272 ? 272 : viewHeight;
		// At full size the scaled source is released, since renderView draws the scene directly
		// again.
		if ( viewWidth == 480 && viewHeight == 544 ) GameScreen.clearSourceImage();
	}
	
	
	private static int computeRoundScore() {
		// Each piece down is worth 100, so clearing 6 pieces scores 600.
		return piecesHit[ BattleScene.round ] * 100;
	}


	private static void drawCounter( Graphics g ) {
		MenuScene.setOffset( g );
		// The counter is hidden while the round score shows and once the round is over.
		if ( roundPhase == 4 || roundPhase == 5 ) return;

		final int x = MenuScene.boardX + ( MenuScene.boardW >> 1 ) +MenuScene.offsetX;
		final int y = MenuScene.boardY + ( MenuScene.boardH >> 1 ) +MenuScene.offsetY;
		
		final int labelWidth = BattleScene.frameSets[2].getFrameWidth( 12 );
		final int labelHeight = BattleScene.frameSets[2].getFrameHeight( 12 );
		// The number frame follows the label: frame 13 for round 0 up to 17 for round 4.
		final int numberWidth = BattleScene.frameSets[2].getFrameWidth( 12 + ( BattleScene.round +1 ) );
		
		// The two frames are centred as a span of labelWidth + 2*numberWidth, with a gap of
		// numberWidth between them. For example, x 100, labelWidth 20 and numberWidth 10 draw at
		// 80 and 110.
		final int x1 = x - (( labelWidth + ( numberWidth << 1 ) ) >> 1 );
		final int y1 = y -( labelHeight >> 1 );
		BattleScene.frameSets[2].drawFrame( g, 12, x1, y1, 0 );
		BattleScene.frameSets[2].drawFrame( g, 12 + ( BattleScene.round + 1 ), x1 +( labelWidth +numberWidth ), y1, 0 );
	}

	
	private static void drawRoundsLeft( Graphics g ) {
		// The rounds-left value is clamped so it never shows below 0.
		BattleScene.drawOption( g, 31, BattleScene.sumRoundScores(), 4, MenuScene.roundsLeft > 0 ? MenuScene.roundsLeft : 0, 2 );
	}


}
