/*
 * Collects chat messages and drives four on-screen tickers: channel chat, task talk, horn messages
 * and system casts. queueChat routes text into one of four queues and marks that ticker active. On
 * each call the matching update method works in two phases: phase 1 drains the queue into a text
 * bubble, and phase 2 scrolls or times it. The render methods paint only in phase 2, clipped to a
 * button area of the shared activity screen. Separately, per-channel lists hold message arrays,
 * and a short list keeps recent distinct strings.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class ChatManager extends DataRecord
{
  /**
   * Shared instance; the static addMessage, addMessageFull and takeMessages helpers all go through
   * it.
   */
  public static ChatManager instance = new ChatManager();

  /**
   * Channel keys in list order; a key's position here is also its index into channelLists and the
   * number takeMessages expects.
   */
  public static final String[] channelNames = {
    "chall", "map", "world", "factn", "group", "prvte", "systm" };
  private static Cache cache;
  /**
   * A zero flag lets messages for that channel reach the world ticker in queueChat; any other
   * value keeps them off it.
   */
  public static int worldOpen;
  public static int mapOpen;
  public static int factionOpen;
  public static int groupOpen;
  public static int privateOpen;
  public static int systemOpen;
  /**
   * Horizontal paint offset of the system bubble; it starts at the right edge of buttonO and moves
   * left.
   */
  private int sysOffsetX;
  /**
   * Vertical paint offset of the world bubble; it starts just below buttonM and moves up.
   */
  int bubbleY;
  int bubbleX;
  public String myTag = "map";

  public String otherTag = "world";
  public MessageQueue mainQueue = null;
  private MessageQueue worldQueue = null;
  private MessageQueue taskQueue = null;
  private MessageQueue hornQueue = null;
  private MessageQueue sysQueue = null;
  /**
   * Ticker states: 0 idle, 1 has work. queueChat sets them to 1, and the update method sets them
   * back to 0 once its queue is empty in phase 1.
   */
  private byte worldState = 0;

  private byte taskState = 0;
  private byte hornState = 0;
  private byte sysState = 0;
  /**
   * Ticker phases: 1 means load the next text from the queue, 2 means a text is being shown.
   */
  private int worldPhase = 1;
  /**
   * Counts updateTask calls while a task text is shown.
   */
  private int taskTimer = 0;

  private int taskPhase = 1;

  private int hornPhase = 1;
  /**
   * Time in milliseconds at which the current horn message was shown.
   */
  private long hornTime = 0L;

  private int sysPhase = 1;
  private TextReflow worldBubble;
  private TextReflow taskBubble;
  private TextReflow sysBubble;
  TextReflow hornBubble;
  /**
   * Up to five distinct strings, oldest first; see addRecent.
   */
  public Vector recentMessages;
  /**
   * One ChannelList per entry of channelNames, each built with a size argument of 30.
   */
  private ChannelList[] channelLists;

  /**
   * All four bubbles get the same outline effect and colours, so the tickers differ only in
   * placement and timing.
   */
  public ChatManager()
  {
    this.mainQueue = new MessageQueue();
    this.worldQueue = new MessageQueue();
    this.taskQueue = new MessageQueue();
    this.hornQueue = new MessageQueue();
    this.sysQueue = new MessageQueue();

    this.worldBubble = new TextReflow();
    this.worldBubble.setOutlineEffect((byte)3);
    this.worldBubble.resetColor(16777215);
    this.worldBubble.clearOutlineColor(0);
    this.taskBubble = new TextReflow();
    this.taskBubble.setOutlineEffect((byte)3);
    this.taskBubble.resetColor(16777215);
    this.taskBubble.clearOutlineColor(0);
    this.sysBubble = new TextReflow();
    this.sysBubble.setOutlineEffect((byte)3);
    this.sysBubble.resetColor(16777215);
    this.sysBubble.clearOutlineColor(0);
    this.hornBubble = new TextReflow();
    this.hornBubble.setOutlineEffect((byte)3);
    this.hornBubble.resetColor(16777215);
    this.hornBubble.clearOutlineColor(0);
    this.recentMessages = new Vector();

    this.channelLists = new ChannelList[7];
    for (int i = 0; i < this.channelLists.length; i++)
      this.channelLists[i] = new ChannelList(30);
  }

  /**
   * An empty string for a null or empty sender. Otherwise the sender is wrapped in an "sp" tag
   * whose "ct" is "orage" and followed by a private phrase for "prvte" or a colon for any other
   * mode. formMode must be non-null once the sender is non-empty.
   */
  public static String formatSender(String sender, String formMode)
  {
    String str = "";
    if ((sender != null) && (!sender.equals(""))) {
      StringBuffer buffer = new StringBuffer();
      sender = StringUtil.wrapTag(sender, "sp", new String[] { "ct", "orage" });
      if (formMode.equals("prvte")) {
        buffer.append(sender).append("nói với bạn:");
      }
      else {
        buffer.append(sender).append(":");
      }
      str = buffer.toString();
    }
    return str;
  }

  /**
   * Unknown channel keys land in list 0, the "chall" list, because channelIndex falls back to 0.
   */
  public static void addMessage(String channel, String first, String second, String third)
  {
    instance.channelLists[channelIndex(channel)].addElement(new String[] { first, second, third });
  }

  public static void addMessageFull(String channel, String first, String second, String third, String fullName, String fifth, String sixth)
  {
    instance.channelLists[channelIndex(channel)].addElement(new String[] { first, second, third, fullName, fifth, sixth });
  }

  /**
   * Fails when the combined length exceeds 40 and shows the translated warning; 35 + 6 = 41 fails,
   * while 34 + 6 = 40 passes.
   */
  public static boolean checkChatLength(int contentLength, int extraLength)
  {
    boolean bool = true;
    if (contentLength + extraLength > 40) {
      MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_detect_msg"));
      bool = false;
    }
    return bool;
  }

  /**
   * channel is a position in channelNames, 0 to 6; no key mapping happens here.
   */
  public static Object[] takeMessages(int channel) {
    return instance.channelLists[channel].drain();
  }

  /**
   * Entries are keyed by level, and the stored array repeats the level next to the text.
   */
  public static void log(String level, String str)
  {
    getCache().put(level, new String[] { level, str });
  }

  // Removes '<' and '>' characters and trims the result.
  public static final String loadModule(String name)
  {
    String str = null;
    StringBuffer stringBuffer = new StringBuffer();
    char[] chars = name.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      char ch = chars[k];
      if ((ch != 60) && (ch != 62))
        stringBuffer.append(ch);
    }
    str = stringBuffer.toString().trim();
    return str;
  }

  /**
   * The first character is dropped and the rest parsed as a number, so "x07" gives index 7 and the
   * source "face07.cpng", keeping the digits as written. Indexes outside 0 to 22 yield null, and
   * non-numeric input makes parseInt throw NumberFormatException.
   */
  public static String faceTag(String faceId) {
    String str = null;
    String number = faceId.substring(1);
    int faceIndex = Integer.parseInt(number);
    if ((faceIndex < 0) || (faceIndex > 22)) {
      return str;
    }
    if (number != null)
    {
      number = new StringBuffer().append("face").append(number).append(".cpng").toString();
      str = new StringBuffer().append(StringUtil.wrapTag(null, "img", new String[] { "src", number })).toString();
    }
    return str;
  }

  /**
   * The label is the catalog text in square brackets with "ct" set to the key plus "c", so "world"
   * gets "worldc"; "cast" is treated as "systm".
   */
  public static String channelLabel(String key)
  {
    StringBuffer stringBuffer = new StringBuffer();
    if ("cast".equals(key)) {
      key = "systm";
    }
    return stringBuffer.append(StringUtil.wrapTag("[".concat(TextConfig.getGlobalInfo(key)).concat("]"), "sp", new String[] { "ct", new StringBuffer().append(key).append("c").toString() })).toString();
  }

  /**
   * Uses the same sender wrapping as formatSender inside a fixed header; empty for a null or empty
   * sender.
   */
  public static String formatPrivateHeader(String sender)
  {
    String string = "";
    if ((sender != null) && (!sender.equals(""))) {
      StringBuffer buffer = new StringBuffer();
      sender = StringUtil.wrapTag(sender, "sp", new String[] { "ct", "orage" });
      buffer.append("Bạn với ").append(sender).append("nói::");
      string = buffer.toString();
    }
    return string;
  }

  /**
   * Linear search; "cast" is an alias for "systm", and an unknown key returns 0, the same as
   * "chall".
   */
  public static int channelIndex(String channelKey)
  {
    if ("cast".equals(channelKey))
      channelKey = "systm";
    for (int channelIndex = 0; channelIndex < channelNames.length; channelIndex++) {
      if (channelNames[channelIndex].equals(channelKey))
        return channelIndex;
    }
    return 0;
  }

  public static Cache getCache() {
    if (cache == null) {
      cache = new Cache();
    }
    return cache;
  }

  @Override
  public final DataRecord copyTo(DataRecord target)
  {
    return super.copyTo(target == null ? new ChatManager() : target);
  }

  /**
   * The length check counts the content plus the bracketed label, so label "ab" gives "[ab]" of 4
   * characters and 37 characters of content are rejected. On success it queues a three-part entry
   * (id text, label, link markup with href cats(id,catName) and ct "c" plus type) on mainQueue and
   * returns the bracketed label. On rejection nothing is queued and "" is returned.
   */
  public final String addCatLink(int catId, String catName, String label, String type, String content)
  {
    String text = "[".concat(label).concat("]");
    if (checkChatLength(content.length(), text.length())) {
      String[] entry = new String[3];
      entry[0] = new StringBuffer().append(catId).toString();
      entry[1] = label;
      String idText = new StringBuffer().append(catId).toString();
      String action = new StringBuffer("cats(").append(idText).append(",").append(catName).append(")").toString();
      entry[2] = StringUtil.wrapTag("[".concat(label).concat("]"), "a", new String[] { "href", action, "ct", new StringBuffer("c").append(type).toString() });
      this.mainQueue.add(entry);
    }
    else {
      text = "";
    }
    return text;
  }

  /**
   * Draws only while the world ticker is active and in phase 2. The clip is narrowed to buttonM so
   * the rising bubble is cut off outside that area. The translation by bubbleX and bubbleY is
   * undone before the clip is restored.
   */
  public final void renderWorld(Graphics g)
  {
    switch (this.worldState)
    {
    case 0:
      break;
    default:
      if (this.worldPhase != 2) return;
      if (this.worldBubble == null) return;
      if (ActivityScreen.instance.buttonM == null) return;

      // The backing tile is skipped on small screens.
      if (!MainMIDlet.isSmallScreen())
      {
        ImageRenderer.drawTile(g, 1056964608, ActivityScreen.instance.buttonM.x, ActivityScreen.instance.buttonM.y, ActivityScreen.instance.buttonM.width, ActivityScreen.instance.buttonM.height);
      }
      // The four clip values are read into these locals and passed back to replaceClip after
      // painting.
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();

      g.replaceClip(ActivityScreen.instance.buttonM.x, ActivityScreen.instance.buttonM.y, ActivityScreen.instance.buttonM.width, ActivityScreen.instance.buttonM.height);

      int dx = this.bubbleX; int dy = this.bubbleY;
      g.translate(dx, dy);

      this.worldBubble.paintChildren(g);

      g.translate(-dx, -dy);
      g.replaceClip(savedX, savedY, savedWidth, savedHeight);
    }
  }

  /**
   * "cast", "ctask" and "top" go to the system, task and horn tickers. A chat channel key goes to
   * the world ticker only when its open flag is 0. Anything else is dropped.
   */
  public final void queueChat(String target, String content, byte channel)
  {
    if ("cast".equals(target)) {
      this.sysQueue.add(content);
      this.sysState = 1;
    } else if ("ctask".equals(target)) {
      this.taskQueue.add(content);
      this.taskState = 1;
    } else if ("top".equals(target)) {
      this.hornQueue.add(content);
      this.hornState = 1;
    } else if (((worldOpen == 0) && ("world".equals(target))) || ((mapOpen == 0) && ("map".equals(target))) || ((factionOpen == 0) && ("factn".equals(target))) || ((groupOpen == 0) && ("group".equals(target))) || ((privateOpen == 0) && ("prvte".equals(target))) || ((systemOpen == 0) && ("systm".equals(target)))) {
      this.worldQueue.add(content);
      this.worldState = 1;
    }
  }

  /**
   * "chtag" and "cltag" give the catalog text for the current myTag and otherTag keys.
   */
  @Override
  public final Object computeValue(String field) {
    if ("chtag".equals(field))
      return TextConfig.getGlobalInfo(this.myTag);
    if ("cltag".equals(field))
      return TextConfig.getGlobalInfo(this.otherTag);
    return super.computeValue(field);
  }

  /**
   * Unlike the world and system bubbles, the task bubble is painted without translation, at the
   * bounds set in updateTask.
   */
  public final void renderTask(Graphics g) {
    switch (this.taskState)
    {
    case 1:
      if (this.taskPhase != 2) return;
      if (ActivityScreen.instance.buttonN == null) return;
      if (this.taskBubble == null) return;

      if (!MainMIDlet.isSmallScreen())
      {
        ImageRenderer.drawTile(g, 1056964608, ActivityScreen.instance.buttonN.x, ActivityScreen.instance.buttonN.y, ActivityScreen.instance.buttonN.width, ActivityScreen.instance.buttonN.height);
      }
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();

      g.replaceClip(ActivityScreen.instance.buttonN.x, ActivityScreen.instance.buttonN.y, ActivityScreen.instance.buttonN.width, ActivityScreen.instance.buttonN.height);
      this.taskBubble.paint(g);
      g.replaceClip(savedX, savedY, savedWidth, savedHeight);
      break;
    default:
      break;
    }
  }

  /**
   * Nothing is painted on large screens, because there updateHorn writes horn text into the title
   * button's own "txt" child instead of hornBubble.
   */
  public final void renderHorn(Graphics g) {
    switch (this.hornState)
    {
    case 1:
      if (this.hornPhase != 2) return;
      if (ActivityScreen.instance.buttonTitle == null) return;

      if (!MainMIDlet.isLargeScreen())
      {
        MainMIDlet.isSmallScreen();
        if (!MainMIDlet.isSmallScreen())
        {
          ImageRenderer.drawTile(g, 1056964608, ActivityScreen.instance.buttonTitle.x, ActivityScreen.instance.buttonTitle.y, ActivityScreen.instance.buttonTitle.width, ActivityScreen.instance.buttonTitle.height);
        }
      }
      if (!MainMIDlet.isLargeScreen())
      {
        MainMIDlet.isSmallScreen();
        this.hornBubble.paint(g);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Phase 1 joins every queued message into one text, places the bubble just below buttonM and
   * switches to phase 2, or sets the state idle when the queue is empty. Phase 2 moves the bubble
   * up 4 per call until its bottom edge is above buttonM's top, then returns to phase 1. With
   * buttonM at y 100 and height 20 and a bubble 20 high, it starts at 120 and reaches 76 on the
   * 11th call, where 76 + 20 < 100 ends the pass.
   */
  public final void updateWorld()
  {
    try
    {
      switch (this.worldState)
      {
      case 0:
        break;
      default:
        if (this.worldQueue == null) return;
        if (ActivityScreen.instance.buttonM == null) return;
        if (this.worldBubble == null) return;

        if (this.worldPhase == 1)
        {
          if (this.worldQueue.size() <= 0)
          {
            this.worldState = 0;
          }
          else
          {
            StringBuffer stringBuffer = new StringBuffer();
            Object[] objs = this.worldQueue.snapshot();
            for (int i = 0; i < objs.length; i++)
            {
              this.worldQueue.remove(objs[i]);
              stringBuffer.append(objs[i].toString());
            }
            String result = stringBuffer.toString();
            // Large screens reset the bubble's scroll offset to 0 before the new text is set.
            if (MainMIDlet.isLargeScreen())
            {
              this.worldBubble.setScrollOffset(0);
            }
            this.worldBubble.setText(result);
            int chatHeight = ActivityScreen.instance.buttonM.height;

            this.bubbleY = (ActivityScreen.instance.buttonM.y + chatHeight);
            this.bubbleX = ActivityScreen.instance.buttonM.x;

            this.worldBubble.setBounds(ActivityScreen.instance.buttonM.x, this.bubbleY, ActivityScreen.instance.buttonM.width, chatHeight);
            this.worldBubble.setMaxWidth(ActivityScreen.instance.buttonM.width);

            this.worldPhase = 2;
          }
        }
        else if (this.worldPhase == 2)
        {
          if (this.worldBubble == null) return;
          this.bubbleY -= 4;
        }
        if (this.bubbleY + this.worldBubble.height < ActivityScreen.instance.buttonM.y) {
          this.worldPhase = 1;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, such as from a missing button, is logged with the queue, button and bubble
      // instead of reaching the caller.
      Console.error(new StringBuffer().append("chatRun ").append(this.worldQueue).append(",").append(ActivityScreen.instance.buttonM).append(",").append(this.worldBubble).toString(), e);
    }
  }

  /**
   * Phase 1 joins all queued task texts into the bubble at buttonN's bounds. Phase 2 counts calls,
   * and after 20 of them phase 1 runs again. That pass shows any texts queued meanwhile, or it
   * resets the timer and ends the ticker.
   */
  public final void updateTask()
  {
    try
    {
      switch (this.taskState)
      {
      case 1:
        if (this.taskQueue != null) {
          if (this.taskPhase == 1)
          {
            if (this.taskQueue.size() <= 0)
            {
              this.taskTimer = 0;
              this.taskState = 0;
            }
            else
            {
              StringBuffer stringBuffer = new StringBuffer();
              Object[] objs = this.taskQueue.snapshot();
              for (int i = 0; i < objs.length; i++)
              {
                this.taskQueue.remove(objs[i]);
                stringBuffer.append(objs[i].toString());
              }
              String result = stringBuffer.toString();
              this.taskBubble.setText(result);

              this.taskBubble.setBounds(ActivityScreen.instance.buttonN.x, ActivityScreen.instance.buttonN.y, ActivityScreen.instance.buttonN.width, ActivityScreen.instance.buttonN.height);

              // Task text gets the largest int as its width limit rather than a button width.
              this.taskBubble.setMaxWidth(2147483647);

              this.taskTimer = 0;
              this.taskPhase = 2;
            }
          } else if (this.taskPhase == 2)
          {
            this.taskTimer += 1;
          }
          // Checked in both phases; phase 1 has just reset the timer, so only phase 2 can reach
          // 20.
          if (this.taskTimer >= 20)
            this.taskPhase = 1;
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
      Console.error(new StringBuffer().append("taskTalkRun ").append(this.taskQueue).append(",").append(this.taskBubble).toString(), e);
    }
  }

  /**
   * Horn messages are shown one at a time, because phase 1 takes only the first queued message.
   * Large screens put it into the "txt" child of buttonTitle and show that button, hiding it when
   * the queue is empty. Other screens use hornBubble sized to buttonTitle.
   */
  public final void updateHorn()
  {
    try
    {
      switch (this.hornState)
      {
      case 1:
        if (this.hornQueue != null) {
          MainMIDlet.isSmallScreen();
          if (MainMIDlet.isLargeScreen())
          {
            if (this.hornPhase == 1)
            {
              if (this.hornQueue.isEmpty())
              {
                this.hornState = 0;
                ActivityScreen.instance.buttonTitle.setVisible(false);
              }
              else
              {
                StringBuffer stringBuffer = new StringBuffer();
                Object[] v = this.hornQueue.snapshot();
                String result = v[0].toString();

                this.hornQueue.remove(v[0]);
                stringBuffer.append(result);
                if (MainMIDlet.isLargeScreen())
                {
                  ((TextReflow)ActivityScreen.instance.buttonTitle.findByName("txt")).setScrollOffset(0);

                  ((TextReflow)ActivityScreen.instance.buttonTitle.findByName("txt")).setText(stringBuffer.toString());
                }
                else
                {
                  ((TextReflow)ActivityScreen.instance.buttonTitle).setText(stringBuffer.toString());
                }

                ActivityScreen.instance.buttonTitle.setVisible(true);
                this.hornPhase = 2;
                this.hornTime = System.currentTimeMillis();
              }
            }
          }
          else if (this.hornPhase == 1)
          {
            if (this.hornQueue.size() <= 0)
            {
              this.hornState = 0;
            }
            else
            {
              StringBuffer stringBuffer = new StringBuffer();
              Object[] v = this.hornQueue.snapshot();
              String result = v[0].toString();

              this.hornQueue.remove(v[0]);
              stringBuffer.append(result);
              this.hornBubble.setText(stringBuffer.toString());

              this.hornBubble.setBounds(ActivityScreen.instance.buttonTitle.x, ActivityScreen.instance.buttonTitle.y, ActivityScreen.instance.buttonTitle.width, ActivityScreen.instance.buttonTitle.height);

              this.hornBubble.setMaxWidth(ActivityScreen.instance.buttonTitle.width);

              this.hornPhase = 2;
              this.hornTime = System.currentTimeMillis();
            }
          }

          // A shown horn message is replaced after ten minutes or when another one is queued.
          if (System.currentTimeMillis() - this.hornTime >= 600000L) {
            this.hornPhase = 1;
          }
          else if (this.hornQueue.size() > 0)
          {
            this.hornPhase = 1;
          }
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
      Console.error(new StringBuffer().append("chatHornRun ").append(this.hornQueue).append(",").append(ActivityScreen.instance.buttonTitle).append(",").append(this.hornBubble).toString(), e);
    }
  }

  /**
   * Phase 1 joins all queued casts, sizes the bubble to the text's width in TextStyle.get(0, 0,
   * 16) and starts it at buttonO's right edge. Phase 2 moves it left 5 per call until its right
   * end passes buttonO's left edge. With buttonO at x 10 and width 200 and a 100-wide bubble, it
   * starts at 210 and finishes on the 61st call at offset -95.
   */
  public final void updateSys()
  {
    try
    {
      switch (this.sysState)
      {
      case 1:
        if (this.sysQueue != null) {
          if (this.sysPhase == 1)
          {
            if (this.sysQueue.size() <= 0)
            {
              this.sysState = 0;
            }
            else
            {
              StringBuffer stringBuffer = new StringBuffer();
              Object[] list = this.sysQueue.snapshot();

              for (int j = 0; j < list.length; j++)
              {
                this.sysQueue.remove(list[j]);
                stringBuffer.append(list[j].toString());
              }
              String result = stringBuffer.toString();

              this.sysBubble.setText(result);

              this.sysOffsetX = (ActivityScreen.instance.buttonO.width + ActivityScreen.instance.buttonO.x);

              int chatWidth = TextStyle.get(0, 0, 16).stringWidth(stringBuffer.toString());
              // The bubble sits at x 0, so its horizontal position comes only from the translation
              // by sysOffsetX in renderSys.
              this.sysBubble.setBounds(0, ActivityScreen.instance.buttonO.y, chatWidth, ActivityScreen.instance.buttonO.height);

              this.sysBubble.setMaxWidth(chatWidth);

              this.sysPhase = 2;
            }
          } else if (this.sysPhase == 2)
          {
            if (this.sysBubble == null) return;
            this.sysOffsetX -= 5;
          }
          if (this.sysOffsetX + this.sysBubble.width < ActivityScreen.instance.buttonO.x)
            this.sysPhase = 1;
        }
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
      Console.error(new StringBuffer().append("chatSysRun ").append(this.sysQueue).append(",").append(this.sysBubble).append(",").append(ActivityScreen.instance.buttonO).toString(), e);
    }
  }

  /**
   * Paints the moving cast clipped to buttonO, shifted horizontally by sysOffsetX only.
   */
  public final void renderSys(Graphics g) {
    switch (this.sysState)
    {
    case 1:
      if (this.sysPhase != 2) return;
      if (ActivityScreen.instance.buttonO == null) return;
      if (this.sysBubble == null) return;
      if (!MainMIDlet.isSmallScreen())
      {
        ImageRenderer.drawTile(g, 1056964608, ActivityScreen.instance.buttonO.x, ActivityScreen.instance.buttonO.y, ActivityScreen.instance.buttonO.width, ActivityScreen.instance.buttonO.height);
      }
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();

      g.replaceClip(ActivityScreen.instance.buttonO.x, ActivityScreen.instance.buttonO.y, ActivityScreen.instance.buttonO.width, ActivityScreen.instance.buttonO.height);

      int dx = this.sysOffsetX; int dy = 0;
      g.translate(dx, dy);
      this.sysBubble.paint(g);

      g.translate(-dx, -dy);
      g.replaceClip(savedX, savedY, savedWidth, savedHeight);
      break;
    default:
      break;
    }
  }

  /**
   * Null and empty strings are ignored. When five entries are held, the oldest is removed before
   * the repeat check, so a repeated string still shortens the list to four without being added. A
   * new string is appended at the end.
   */
  public final void addRecent(String chatMsg)
  {
    if ((chatMsg != null) && (!"".equals(chatMsg))) {
      if (this.recentMessages.size() + 1 > 5)
      {
        this.recentMessages.removeElementAt(0);
      }

      boolean isRepeat = false;
      for (int i = 0; i < 5; i++) {
        if (this.recentMessages.size() == 0) {
          isRepeat = false;
          break;
        }
        if (i >= this.recentMessages.size())
          break;
        if (((String)this.recentMessages.elementAt(i)).equals(chatMsg))
        {
          isRepeat = true;
          break;
        }
      }

      if (!isRepeat)
        this.recentMessages.addElement(chatMsg);
    }
  }
}
