import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen
  extends GameBase
{
  static int selectedId = -1;
  
  static boolean keys = false;
  
  static String iconsText;
  
  static boolean paused = false;
  
  static int stateCounter = 0;
  
  static int viewWidth = 240;
  
  static boolean redraw = true;
  
  static int timer;
  
  static boolean stateFlag;
  
  static final String[] mimeTypes = { "audio/x-wav", "audio/midi", "audio/amr" };
  
  static final byte[] magicBytes = { 82, 77, 35 };
  
  static byte[] headerData;
  
  static boolean initialized = true;
  
  static Player[] players = new Player[63];
  
  static Player[] channelPlayers = new Player[2];
  
  static int[] channelTrack = new int[2];
  
  static int[] channelLoops = new int[2];
  
  static int[] channelIds = new int[2];
  
  static int[] musicLengths = new int[2];
  
  static int resumeDelay = -1;
  
  static int resumeChannel = -1;
  
  static long[] playTimes = new long[3];
  
  static Player[] effectPlayers = new Player[6];
  
  static int currentEffect = -1;
  
  static int effectCount = 0;
  
  static long lastTime;
  
  static boolean layerPaused;
  
  static int[] glyphWidths = new int[63];
  
  static Sprite2[] sprites = new Sprite2[10];
  
  static Sprite[] actors = new Sprite[10];
  
  public static int itemHeight = 40;
  
  public static int cameraX2;
  
  public static int cameraY;
  
  public static int centerX;
  
  public static int cursorY2 = 0;
  
  static boolean atTarget;
  
  static int elapsed = 0;
  
  public static int animFrame;
  
  static int cachedFillColor = -1;
  
  static Image backgroundImage;
  
  static int animFrame2;
  
  static boolean blinking;
  
  static int columnCount2;
  
  static CharByteMapper headerBox;
  
  static CharByteMapper bodyBox;
  
  static CharByteMapper dialogMenu;
  
  static int[] inventory;
  
  static int menuIndex;
  
  static int menuSelection2;
  
  static String playerNameText;
  
  static int hintHeight;
  
  static int fadeSteps;
  
  static int lineHeight;
  
  static int level;
  
  static boolean menuOpen;
  
  static boolean menuClosing;
  
  static int menuTimer;
  
  static int menuOffset;
  
  static int columnMode;
  
  public static int[] decimalItems;
  
  public static int[] armorTypes;
  
  public static int[] optionMenuC;
  
  public static int[] bootTypes;
  
  static int scrollOffset;
  
  static int scrollTarget;
  
  static int[] listItems;
  
  static int[] listValues;
  
  static int listTop;
  
  static int listHeight;
  
  static int listCount;
  
  static int listIndex;
  
  static int listScroll;
  
  static int listLimit;
  
  static int[] itemOffsets;
  
  static String emptyLabel;
  
  static int currentLevel;
  
  static int ammoCount;
  
  static int coins;
  
  static int hintCode;
  
  static int creditCount;
  
  static int itemIndex;
  
  static int displayValue;
  
  /**
   * 重置声音通道
   */
  private static void resetChannels()
  {
    for (int i = 0; i < 2; i++)
    {
      channelPlayers[i] = null;
      channelTrack[i] = -1;
      channelLoops[i] = 1;
    }
    
    for (int i = 0; i < 2; i++)
    {
      channelIds[i] = -1;
      musicLengths[i] = 1;
    }
  }
  
  /**
   * 加载音乐资源
   */
  private static void loadTracks()
  {
    openResource("/4");
    // A slot that fails to load or decode stays null, and playSound skips null players.
    for (int i = 0; i < 63; i++)
    {
      try
      {
        byte[] data = readEntry(i);
        int type = detectFormat(data);
        glyphWidths[i] = type;
        players[i] = createPlayer(data, type);
        int layerSlot = -1;
        switch (i)
        {
        case 30: 
          layerSlot = 2;
          break;
        case 59: 
          layerSlot = 0;
          break;
        case 60: 
          layerSlot = 1;
        }
        if (layerSlot != -1)
        {
          // Each effect layer gets two players from the same data, at effectPlayers[layer*2] and
          // [layer*2+1], so updateLayer can alternate between them and overlap them.
          for (int e = 0; e < 2; e++) {
            effectPlayers[(layerSlot * 2 + e)] = createPlayer(data, type);
          }
          if (effectPlayers[(layerSlot * 2)] == null) {
            playTimes[layerSlot] = -1L;
          } else {
            // getDuration is in microseconds, so this stores milliseconds. An unknown duration
            // (-1) becomes 0 here.
            playTimes[layerSlot] = effectPlayers[(layerSlot * 2)].getDuration() / 1000L;
          }
        }
      }
      catch (Exception localException) {}
    }
    headerData = (byte[])readObject(64);
    closeResource();
  }
  
  /**
   * 检测音频格式
   */
  private static int detectFormat(byte[] data)
  {
    // Returns an index into mimeTypes by matching only the first byte against magicBytes. Data
    // under 4 bytes, or an unmatched first byte, gives -1, and createPlayer then makes no player.
    if ((data == null) || (data.length < 4)) {
      return -1;
    }
    byte first = data[0];
    int idx = -1;
    for (int i = 0; i < magicBytes.length; i++) {
      if (first == magicBytes[i])
      {
        idx = i;
        break;
      }
    }
    return idx;
  }
  
  /**
   * 根据索引获取通道
   */
  private static int getChannel(int index)
  {
    // Tracks 0 to 19 share channel 0; every other track index uses channel 1. Each channel holds
    // at most one player at a time.
    return (index >= 0) && (index < 20) ? 0 : 1;
  }
  
  /**
   * 创建音频播放器
   */
  private static Player createPlayer(byte[] data, int index)
  {
    if (index ==- 1) {
      return null;
    }
    try
    {
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[index]);
      
      if (p == null) {
        return null;
      }
      // Realizing and prefetching at load time keeps the delay at start() short during play.
      p.realize();
      p.prefetch();
      return p;
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * 分配通道给播放器
   */
  private static void assignChannel(int index)
  {
    int ch = getChannel(index);
    channelPlayers[ch] = players[index];
  }
  
  /**
   * 停止指定通道
   */
  private static void stopChannel(int ch)
  {
    if (channelPlayers[ch] == null) {
      return;
    }
    try
    {
      channelPlayers[ch].stop();
      channelPlayers[ch].setMediaTime(0L);
    }
    catch (Exception localException) {}
    channelTrack[ch] = -1;
    channelLoops[ch] = 1;
    channelPlayers[ch] = null;
  }
  
  /**
   * 播放指定音轨
   */
  static void playSound(int track, int loops)
  {
    if ((track < 0) || (track >= 63) || (!initialized)) {
      return;
    }
    if (players[track] == null) {
      return;
    }
    int ch = getChannel(track);
    if ((channelTrack[ch] != -1) && (isChannelPlaying(ch)))
    {
      if (track == channelTrack[ch]) {
        return;
      }
      // A lower headerData value means higher priority, so a track of equal or lower priority
      // never interrupts the one already playing on this channel.
      if (headerData[track] >= headerData[channelTrack[ch]]) {
        return;
      }
    }
    if (ch == 0)
    {
      // glyphWidths holds each track's format index into mimeTypes, so 1 marks a MIDI track. A
      // MIDI sound on channel 1 is stopped so the channel 0 track can start.
      if ((channelTrack[1] != -1) && (glyphWidths[channelTrack[1]] == 1) && (isChannelPlaying(1)))
      {
        stopSound(1);
      }
    }
    else if ((ch == 1) && (glyphWidths[track] == 1) && (channelTrack[0] != -1) && (isChannelPlaying(0)))
    {
      return;
    }
    stopSound(ch);
    assignChannel(track);
    // Under the media API, a loop count of -1 repeats forever, so callers pass 0 to mean an
    // endless loop.
    if (loops == 0) {
      loops = -1;
    }
    try
    {
      channelPlayers[ch].setLoopCount(loops);
      channelPlayers[ch].start();
      channelTrack[ch] = track;
      channelLoops[ch] = loops;
    }
    catch (Exception localException2)
    {
      // If setLoopCount or start throws, the channel is marked idle even though its player stays
      // assigned.
      channelTrack[ch] = -1;
      channelLoops[ch] = 1;
    }
    // Starting a channel 0 track cancels any pending resume, so a delayed resume cannot replace it
    // later.
    if (ch == 0) {
      clearQueue();
    }
  }
  
  /**
   * 停止指定通道
   */
  static void stopSound(int ch)
  {
    stopChannel(ch);
    if (ch == 0) {
      clearQueue();
    }
  }
  
  /**
   * 停止 所有通道
   */
  private static void stopAllChannels()
  {
    for (int i = 0; i < 2; i++) {
      stopSound(i);
    }
  }
  
  /**
   * 保存当前背景音轨以便稍后恢复，并停止所有声音
   */
  private static void saveQueuedTrack(int ch)
  {
    // Saves the channel 0 track and its loop count in slot ch. If nothing is playing but a resume
    // is pending, that pending entry is moved into ch instead, so it is not lost.
    if (isChannelPlaying(0))
    {
      channelIds[ch] = channelTrack[0];
      musicLengths[ch] = channelLoops[0];
    }
    else if ((resumeChannel != -1) && (resumeDelay >= 0))
    {
      channelIds[ch] = channelIds[resumeChannel];
      musicLengths[ch] = musicLengths[resumeChannel];
      if (ch != resumeChannel)
      {
        channelIds[resumeChannel] = -1;
        musicLengths[resumeChannel] = 1;
      }
    }
    else
    {
      channelIds[ch] = -1;
      musicLengths[ch] = 1;
    }
    // Channels are stopped through stopChannel rather than stopSound, because stopSound on channel
    // 0 would clear the entry saved just above.
    for (int i = 0; i < 2; i++) {
      stopChannel(i);
    }
    pauseLayers();
    resumeDelay = -1;
    resumeChannel = -1;
  }
  
  /**
   * 安排延迟恢复已保存的音轨
   */
  private static void queueTrack(int slot)
  {
    if (channelIds[slot] != -1)
    {
      resumeChannel = slot;
      // The resume fires on the call to updateQueue in which the counter reaches 0. From 10, that
      // is the 11th call, because the decrement comes after the comparison.
      resumeDelay = 10;
    }
    else
    {
      resumeChannel = -1;
      resumeDelay = -1;
    }
    resumeLayers();
  }
  
  /**
   * 更新音频队列
   */
  private static void updateQueue()
  {
    if ((resumeChannel != -1) && (resumeDelay >= 0))
    {
      // Post-decrement: the value 0 still passes the check, and the counter then goes to -1.
      if (resumeDelay-- <= 0)
      {
        playSound(channelIds[resumeChannel], musicLengths[resumeChannel]);
        clearQueue();
      }
    }
  }
  
  /**
   * 检查通道是否在播放（400 为 STARTED 状态）
   */
  private static boolean isChannelPlaying(int ch)
  {
    if (channelPlayers[ch] != null) {
      try
      {
        // 400 is Player.STARTED; any other state, or an exception, counts as not playing.
        if (channelPlayers[ch].getState() != 400) {
          return false;
        }
        return true;
      }
      catch (Exception localException1) {}
    }
    return false;
  }
  
  /**
   * 设置音频开关状态
   */
  private static void setSoundEnabled(boolean enable)
  {
    initialized = enable;
    if (!initialized)
    {
      stopAllChannels();
      // Turning sound off also stops the effect layers and clears currentEffect. startLayerPlayer
      // and updateLayer refuse to run while initialized is false.
      resetLayers2();
    }
    else
    {
      // Turning sound on plays track 45 at once as audible confirmation.
      playSound(45, 1);
    }
  }
  
  /**
   * 检查音频是否启用
   */
  private static boolean isSoundEnabled()
  {
    return initialized;
  }
  
  /**
   * 清空队列中的音轨
   */
  private static void clearQueue()
  {
    for (int i = 0; i < 2; i++)
    {
      channelIds[i] = -1;
      musicLengths[i] = 1;
    }
    resumeChannel = -1;
    resumeDelay = -1;
  }
  
  /**
   * 设置音频层
   */
  static void setLayer(int layer)
  {
    // Setting the same layer again does nothing, so calling this every frame does not restart the
    // sound.
    if (layer != currentEffect)
    {
      stopLayer(currentEffect);
      currentEffect = layer;
      effectCount = 0;
      startLayerPlayer(currentEffect, effectCount);
      lastTime = System.currentTimeMillis();
      layerPaused = false;
    }
  }
  
  /**
   * 更新音频层状态
   */
  static void updateLayer()
  {
    if ((!initialized) || (currentEffect == -1) || (layerPaused)) {
      return;
    }
    // The other player of the pair starts once 60% of the clip has played, which gives an
    // overlapping loop. For example, a 5000 ms clip restarts every 3000 ms.
    long nextLoopTime = 60L * playTimes[currentEffect] / 100L;
    if (System.currentTimeMillis() - lastTime > nextLoopTime)
    {
      // Flips between the two players of the layer. The one being reused is rewound first if it is
      // still playing.
      effectCount = (effectCount + 1) % 2;
      if (isLayerPlayerReady(currentEffect, effectCount)) {
        stopLayerPlayer(currentEffect, effectCount);
      }
      startLayerPlayer(currentEffect, effectCount);
      lastTime = System.currentTimeMillis();
    }
  }
  
  /**
   * 启动指定音频层的播放器
   */
  private static void startLayerPlayer(int layer, int idx)
  {
    if ((!initialized) || (effectPlayers[(layer * 2 + idx)] == null)) {
      return;
    }
    try
    {
      effectPlayers[(layer * 2 + idx)].start();
    }
    catch (Exception localException) {}
  }
  
  /**
   * 停止指定层
   */
  private static void stopLayer(int layer)
  {
    if (layer ==- 1) {
      return;
    }
    for (int i = 0; i < 2; i++) {
      stopLayerPlayer(layer, i);
    }
  }
  
  /**
   * 层播放器是否正在播放
   */
  private static boolean isLayerPlayerReady(int type, int index)
  {
    if (effectPlayers[(type * 2 + index)] == null) {
      return false;
    }
    try
    {
      if (effectPlayers[(type * 2 + index)].getState() == 400) {
        return true;
      }
      return false;
    }
    catch (Exception localException1) {}
    return false;
  }
  
  /**
   * 停止指定层播放器
   */
  private static void stopLayerPlayer(int type, int index)
  {
    if (effectPlayers[(type * 2 + index)] == null) {
      return;
    }
    try
    {
      effectPlayers[(type * 2 + index)].stop();
      effectPlayers[(type * 2 + index)].setMediaTime(0L);
    }
    catch (Exception localException) {}
  }
  
  /**
   * 停止所有层
   */
  private static void stopAllLayers()
  {
    for (int i = 0; i < 3; i++) {
      stopLayer(i);
    }
  }
  
  /**
   * 暂停所有层
   */
  private static void pauseLayers()
  {
    stopAllLayers();
    // Stops every layer but keeps currentEffect, so resumeLayers only needs to clear the flag.
    // updateLayer restarts the layer on its next overdue tick.
    layerPaused = true;
  }
  
  /**
   * 恢复所有层
   */
  private static void resumeLayers()
  {
    layerPaused = false;
  }
  
  /**
   * 重置所有层
   */
  static void resetLayers2()
  {
    stopAllLayers();
    currentEffect = -1;
  }
  
  /**
   * 加载指定精灵资源
   */
  private static void loadSprite(int index)
  {
    loadSprites(index, index);
  }
  
  /**
   * 加载指定范围内的精灵资源
   */
  private static void loadSprites(int minIndex, int maxIndex)
  {
    // table marks sprites that were already loaded, so they are neither reloaded nor given a new
    // Sprite wrapper.
    boolean[] table = new boolean[10];
    
    openResource("/5");
    for (int i = minIndex; i <= maxIndex; i++)
    {
      // Index 6 is always skipped; it gets no sprite and no actor.
      if (i != 6)
      {
        if (sprites[i] != null)
        {
          table[i] = true;
        }
        else
        {
          sprites[i] = new Sprite2();
          sprites[i].load(readEntry(i), 0);
          if (1 == i) {
            // The width of frame 0 of sprite 1 is the digit advance used by drawDigits.
            animFrame = sprites[1].frameWidth(0);
          }
        }
      }
    }
    closeResource();
    for (int i = minIndex; i <= maxIndex; i++) {
      if ((i != 6) && (!table[i]))
      {
        prepareSprite(sprites[i], true);
        actors[i] = new Sprite(sprites[i], 0, 0, 0);
      }
    }
  }
  
  /**
   * 初始化 精灵状态
   */
  static void initSprite(Sprite2 sprite)
  {
    for (int i = 0; i < sprite.frameCount; i++) {
      sprite.setFrame(i, 0, -1, -1);
    }
    sprite.release();
  }
  
  /**
   * 准备精灵绘制状态
   */
  private static void prepareSprite(Sprite2 sprite, boolean enable)
  {
    if (!enable)
    {
      initSprite(sprite);
    }
    else if ((sprite instanceof CharByteMapper))
    {
      sprite.setMode(0);
    }
    else
    {
      sprite.setMode(1);
    }
  }
  
  /**
   * 显示指定 屏幕
   */
  private static void showScreen(int type)
  {
    GameBase.setScreen(type);
    GameBase.setClipRect(0, 0, 240, 320);
  }
  
  /**
   * 生成指定颜色的 32x32 填充图像
   */
  private static void fillImage(int color)
  {
    int[] rgb = new int[1024];
    for (int i = 0; i < 1024; i++) {
      rgb[i] = color;
    }
    // A 32x32 tile needs 32*32 = 1024 pixels. processAlpha is true, so the alpha byte of color
    // applies; -1627389952 is 0x9F000000, a translucent black.
    backgroundImage = Image.createRGBImage(rgb, 32, 32, true);
    cachedFillColor = color;
  }
  
  /**
   * 设置范围（默认速度）
   */
  static void setRange(int center, int start, int end)
  {
    setRangeWithSpeed(center, start, end, 40);
  }
  
  /**
   * 设置范围（带速度）
   */
  static void setRangeWithSpeed(int center, int start, int end, int speed)
  {
    centerX = center;
    cameraY = start;
    cameraX2 = end;
    // cursorY2 is the sign of each step: +1 grows toward end, -1 shrinks. itemHeight is the pixels
    // moved per frame.
    cursorY2 = start < end ? 1 : -1;
    itemHeight = speed;
    atTarget = start == end;
  }
  
  /**
   * 检查是否 到达目标
   */
  static boolean isAtTarget()
  {
    atTarget = (cameraY == cameraX2);
    return atTarget;
  }
  
  /**
   * 清空范围
   */
  static void clearRange()
  {
    cameraY = (cameraX2 = -1);
  }
  
  /**
   * 绘制展开/收起过渡效果
   */
  static void drawScroll2(Graphics g)
  {
    drawScrollStep(g, 0);
  }
  
  /**
   * 绘制过渡的一步并推进高度
   */
  private static void drawScrollStep(Graphics g, int screenEffectLeft)
  {
    if (cameraY < 0) {
      return;
    }
    // The box grows or shrinks around the vertical center centerX, with cameraY as its current
    // height. A negative cameraY, as set by clearRange, disables it.
    drawFramedBox(g, 0, centerX - (cameraY >> 1), 240, cameraY, screenEffectLeft, -1627389952);
    cameraY += itemHeight * cursorY2;
    
    int temp = cursorY2 > 0 ? cameraX2 : cameraY;
    if (cameraY > temp)
    {
      cameraY = (cursorY2 > 0 ? cameraX2 : cameraY);
    }
    else
    {
      temp = cursorY2 > 0 ? cameraY : cameraX2;
      if (cameraY < temp) {
        cameraY = (cursorY2 > 0 ? cameraY : cameraX2);
      }
    }
  }
  
  /**
   * 绘制区域蒙版
   */
  static void drawTiled(Graphics g, int x, int y, int w, int h)
  {
    drawTiledPlain(g, x, y, w, h);
  }
  
  /**
   * 绘制区域蒙版
   */
  private static void drawTiledPlain(Graphics g, int x, int y, int w, int h)
  {
    drawFramedBox(g, x, y, w, h, 0, -1627389952);
  }
  
  /**
   * 绘制半透明底板，样式 0 时加边框
   */
  private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int screenEffectLeft, int color)
  {
    if ((w < 0) || (h < 0)) {
      return;
    }
    // The tile is rebuilt only when the color changes, because creating the image every frame
    // would be costly.
    if (color != cachedFillColor) {
      fillImage(color);
    }
    g.setClip(x, y, w, h);
    
    // One extra column and row cover the remaining part of a tile; setClip cuts off the overflow.
    // For example, w=100 gives 4 columns, 128 px wide.
    int cols = w / 32 + 1;
    int rows = h / 32 + 1;
    int startY = y;
    for (int r = 0; r < rows; r++)
    {
      int startX = x;
      for (int c = 0; c < cols; c++)
      {
        // Anchor 20 is TOP|LEFT.
        g.drawImage(backgroundImage, startX, startY, 20);
        startX += 32;
      }
      startY += 32;
    }
    g.setClip(0, 0, 240, 320);
    
    switch (screenEffectLeft)
    {
    // Style 0 draws the frame from sprite 5: frames 4 and 5 tile the top and bottom edges, 6 and 7
    // the sides, and 0 to 3 the corners. Sprite 5 must already be loaded.
    case 0: 
      {
        Sprite2 decSprite = sprites[5];
        int w2 = decSprite.frameWidth(4);
        int h2 = decSprite.frameHeight(6);
        
        g.setClip(x, 0, w, 320);
        for (int i = x; i < x + w; i += w2)
        {
          decSprite.drawFrame(g, 4, i, y, 0);
          decSprite.drawFrame(g, 5, i, y + h, 0);
        }
        g.setClip(0, y, 240, h);
        for (int i = y; i < y + h; i += h2)
        {
          decSprite.drawFrame(g, 6, x, i, 0);
          decSprite.drawFrame(g, 7, x + w, i, 0);
        }
        g.setClip(0, 0, 240, 320);
        decSprite.drawFrame(g, 0, x, y, 0);
        decSprite.drawFrame(g, 1, x + w, y, 0);
        decSprite.drawFrame(g, 2, x, y + h, 0);
        decSprite.drawFrame(g, 3, x + w, y + h, 0);
        break;
      }
    default: 
      break;
    }
  }
  
  /**
   * 设置间距
   */
  static void setSpacing(int spacing)
  {
    elapsed = spacing;
  }
  
  /**
   * 绘制数字
   */
  static void drawTextRow(Graphics g, int value, int digits, int x, int y, boolean drawLeadingZeros, boolean isActive)
  {
    drawDigits(g, value, digits, null, x, y, -1, drawLeadingZeros, isActive);
  }
  
  /**
   * 绘制数字
   */
  static void drawDigits(Graphics g, int value, int digits, int[] offsets, int x, int y, int specialFrame, boolean drawLeadingZeros, boolean isActive)
  {
    // 闪烁时按帧计数交替高亮
    if (((blinking) || ((isActive) && (animFrame2 > 0))) && (GameBase.frameCount % 5 > 2)) {
      sprites[1].setHighlight(1);
    }
    if (animFrame2 > 0) {
      animFrame2 -= 1;
    }
    
    // div starts at 10^(digits-1). For example, value 42 with digits 4 gives 0,0,4,2. Leading
    // zeros are skipped unless drawLeadingZeros is set, and the last digit is always drawn, so 0
    // still shows as "0".
    int div = 1;
    for (int idx = 0; idx < digits - 1; idx++) {
      div *= 10;
    }
    int digitSum = 0;
    for (int i = 0; i < digits; i++)
    {
      int digit = div > 0 ? value / div : value;
      value -= digit * div;
      div /= 10;
      digitSum += digit;
      if ((drawLeadingZeros) || (digitSum > 0) || (i == digits - 1))
      {
        sprites[1].drawFrame(g, 0 + digit, x + (offsets == null ? 0 : offsets[i]), y, 0);
      }
      // The pen moves on even for a skipped digit, so numbers keep a fixed width and stay
      // right-aligned.
      x += animFrame + elapsed;
    }
    if (specialFrame > -1)
    {
      sprites[1].drawFrame(g, specialFrame, x, y, 0);
    }
    sprites[1].setHighlight(0);
  }
  
  /**
   * 载入字体资源
   */
  private static void loadFonts()
  {
    openResource("/2");
    bodyBox = new CharByteMapper();
    headerBox = new CharByteMapper();
    dialogMenu = new CharByteMapper();
    bodyBox.load(readEntry(1), 0);
    headerBox.load(readEntry(0), 0);
    dialogMenu.load(readEntry(2), 0);
    
    byte[] table = (byte[])readObject(3);
    headerBox.setTable(table);
    bodyBox.setTable(table);
    dialogMenu.setTable(table);
    closeResource();
    prepareSprite(headerBox, true);
    prepareSprite(bodyBox, true);
    prepareSprite(dialogMenu, true);
  }
  
  /**
   * 载入背景资源
   */
  private static void loadBackground()
  {
    startLoad("/3", 0);
    closeResource();
  }
  
  /**
   * 时间格式化
   */
  private static String formatTime(int frames)
  {
    // Assumes 20 frames per second. For example, 1500 frames is 75 s, shown as "01:15".
    int seconds = frames / 20;
    int minutes = seconds / 60;
    seconds -= minutes * 60;
    return (minutes > 9 ? "" : "0") + minutes + ":" + (
      seconds > 9 ? "" : "0") + seconds;
  }
  
  /**
   * 获取字符串
   */
  static String getString(int index)
  {
    return GameBase.getText(index);
  }
  
  /**
   * 替换字符串
   */
  static String replaceLocalized(int index, String search, String newText)
  {
    return replaceText(GameBase.getText(index), search, newText);
  }
  
  /**
   * 替换字符串
   */
  private static String replaceText(String data, String search, String newText)
  {
    if (data == null) {
      return null;
    }
    if ((search == null) || (newText == null)) {
      return data;
    }
    StringBuffer sb = new StringBuffer(256);
    int pos = 0;
    int lastPos = 0;
    // Replaces every non-overlapping match from left to right; text added by newText is not
    // searched again.
    while ((pos = data.indexOf(search, pos)) >
      -1)
    {
      sb.append(data.substring(lastPos, pos));
      sb.append(newText);
      lastPos = pos + search.length();
      pos = lastPos;
    }
    sb.append(data.substring(lastPos));
    return sb.toString();
  }
  
  /**
   * 按宽度换行文本
   */
  static String wrapText(CharByteMapper sprite, String data, int maxWidth)
  {
    return sprite.wrapLines(data, maxWidth);
  }
  
  /**
   * 格式化正文并替换占位符
   */
  static String formatMessage(int msgId)
  {
    if (msgId < 0) {
      return null;
    }
    String baseStr = getString(msgId);
    StringBuffer sb = new StringBuffer(256);
    
    // isSelectedFirst chooses which bracket sections are dropped. The opening character starts a
    // skipped span, which ends at its matching closing character and may nest; the third character
    // is dropped alone, so the other language's text remains.
    char bra;
    char ket;
    char cur;
    if (isSelectedFirst())
    {
      bra = '|';
      ket = ']';
      cur = '[';
    }
    else
    {
      bra = '[';
      ket = '|';
      cur = ']';
    }
    int nestedLevel = 0;
    int i = 0;
    while (i < baseStr.length())
    {
      char c = baseStr.charAt(i);
      if (c == bra)
      {
        nestedLevel++;
      }
      else
      {
        if (nestedLevel > 0)
        {
          if (baseStr.charAt(i) == ket)
            nestedLevel--;
        }
        else if (c != cur) {
          // A placeholder is exactly three characters, "{X}". i += 2 plus the i++ below steps over
          // it. An unknown letter is dropped without output.
          if ((c == '{') && (i < baseStr.length() - 2) && (baseStr.charAt(i + 2) == '}'))
          {
            switch (baseStr.charAt(i + 1))
            {
            case 'M': 
              sb.append(getString(0 + hintCode));
              break;
            case 'Q': 
              sb.append(getString(displayValue));
              break;
            case 'L': 
              sb.append(getString(17 + currentLevel));
              break;
            case 'I': 
              sb.append(getString(500 + itemIndex));
              break;
            case 'P': 
              sb.append(String.valueOf(displayValue));
              break;
            case 'X': 
              sb.append(iconsText);
              break;
            case 'U': 
              sb.append(String.valueOf(BattleScene.round + 1));
              break;
            case 'C': 
              sb.append(String.valueOf(creditCount));
              break;
            case 'G': 
              sb.append(String.valueOf(Config.gems));
              break;
            case 'A': 
              sb.append(String.valueOf(displayValue));
              break;
            case 'N': 
              sb.append(emptyLabel);
              break;
            case 'm': 
              sb.append(getString(0 + coins));
              break;
            case 't': 
              sb.append(getString(492 + ammoCount));
              break;
            case 'T': 
              sb.append(String.valueOf(BattleScene.coins));
            }
            i += 2;
          }
          else {
            sb.append(c);
          }
        }
      }
      i++;
    }
    return sb.toString();
  }
  
  /**
   * 格式化千位符
   */
  static String formatThousands(int value)
  {
    String s = String.valueOf(value);
    int len = s.length();
    if (len <= 3) {
      return s;
    }
    // For example, "1234567" has len 7, so commaCount=2 and the result is "1,234,567". Output is
    // filled from the right, and pos counts the commas already placed.
    int commaCount = (len - 1) / 3;
    int resultLen = len + commaCount;
    char[] output = new char[resultLen];
    int pos = 0;
    for (int i = len - 1; i > -1; i--)
    {
      int relIdx = len - 1 - i;
      if ((relIdx > 0) && (relIdx % 3 == 0)) {
        output[(i + commaCount - pos)] = ',';
        pos++;
      }
      output[(i + commaCount - pos)] = s.charAt(i);
    }
    return new String(output);
  }
  
  /**
   * 根据坐标表设置精灵绘制位置
   */
  private static void drawShortRow(short[] rows, int entryIdx)
  {
    // rows is laid out in columns of columnCount2 entries after one leading entry. Entry 0 keeps x
    // at 0 but still reads its y from the table.
    int idx = (entryIdx - 1) * columnCount2 + 1;
    
    int originX = entryIdx > 0 ? rows[idx] : 0;
    int originY = rows[(idx + columnCount2)];
    Sprite2.setPosition(originX, originY);
  }
  
  /**
   * 重置精灵绘制位置
   */
  private static void resetMusicState()
  {
    // (-1,-1) resets the drawing position that drawShortRow set.
    Sprite2.setPosition(-1, -1);
  }
  
  /**
   * 设置选项
   */
  private static void setOptions(int[] options)
  {
    initMenu(options, -1, 0);
  }
  
  /**
   * 初始化菜单
   */
  private static void initMenu(int[] options, int labelId, int centerOffset)
  {
    menuSelection2 = labelId;
    if (labelId != -1)
    {
      playerNameText = localizeWrapped(labelId);
      headerBox.setText(playerNameText);
      hintHeight = Sprite2.height;
    }
    else
    {
      hintHeight = 0;
    }
    menuIndex = 0;
    inventory = options;
    lineHeight = headerBox.lineHeight;
    fadeSteps = 0;
    if ((options == decimalItems) || (options == armorTypes) || (options == optionMenuC) || (options == bootTypes)) {
      columnMode = 1;
    } else {
      columnMode = 0;
    }
    for (int i = 0; i < options.length; i++)
    {
      String s;
      // Option 46 is the sound toggle; its label adds text 47 or 48 depending on the current sound
      // state.
      if ((columnMode == 1) && (options[i] == 46)) {
        s = getString(options[i]) + ": " + (isSoundEnabled() ? getString(47) : 
          getString(48));
      } else {
        s = getString(options[i]);
      }
      headerBox.setText(s);
      int w = Sprite2.width;
      if (w > fadeSteps) {
        fadeSteps = w;
      }
    }
    // The shift binds after the subtraction, so this centers the widest label on the 240 px
    // screen. For example, a widest label of 100 gives 70, plus centerOffset.
    fadeSteps = (240 - fadeSteps >> 1) + centerOffset;
    // The total menu height is rows of lineHeight plus a 5 px gap, with 40 px padding, minus the
    // gap after the last row. For example, lineHeight 20 with 3 options gives 110.
    level = (lineHeight + 5) * options.length + 40 - 5;
    if (labelId != -1) {
      level += hintHeight + 20;
    }
  }
  
  /**
   * 处理输入
   */
  private static boolean handleInput2()
  {
    return updateMenu(inventory);
  }
  
  /**
   * 处理菜单
   */
  private static boolean updateMenu(int[] options)
  {
    // While the state flag is set, input is ignored, and updateInput is not called either.
    if (GameScreen.hasStateFlag()) {
      return false;
    }
    if (GameScreen.isActionPressed(1))
    {
      playSound(51, 1);
      menuIndex += 1;
    }
    else if (GameScreen.isActionPressed(0))
    {
      playSound(51, 1);
      menuIndex -= 1;
    }
    // The selection wraps at both ends.
    if (menuIndex < 0) {
      menuIndex = (options.length - 1);
    } else if (menuIndex > options.length - 1) {
      menuIndex = 0;
    }
    boolean flag = false;
    if ((GameScreen.isActionPressed(4)) || (GameScreen.isActionPressed(5)))
    {
      playSound(45, 1);
      flag = true;
    }
    GameScreen.updateInput();
    return flag;
  }
  
  /**
   * 绘制菜单
   */
  private static void drawMenu(Graphics g)
  {
    drawMenu(g, inventory);
  }
  
}
