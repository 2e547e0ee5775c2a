/*
 * The applet is the client shell. init loads the glyphs, builds the board and the name and
 * password form, and start spawns a thread whose run parses the XML config, opens the
 * ServerConnection and repaints every frameDelay ms until stop clears running. Keys either edit
 * the focused InteractiveSprite or become movement states sent to the server, with held flags and
 * state cutting out repeated sends. Mouse events go through the widgets vector in order until one
 * widget consumes them. Images and audio come from the classpath and are kept in static caches.
 */
package com.teltezo.client;

import com.teltezo.client.app.AppletWindow;
import com.teltezo.client.display.ColorPalette;
import com.teltezo.client.display.InteractiveSprite;
import com.teltezo.client.display.TextPanel;
import com.teltezo.client.display.ToggleSprite;
import com.teltezo.io.xml.XmlException;
import com.teltezo.io.xml.XmlParser;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Game extends Applet implements Runnable, ChatListener 
{
  public static int instanceCount = 0;
  private static AppletWindow frame;
  /**
   * Movement state last sent to the server: 1 to 4 for up, down, left and right, 5 when idle.
   */
  private byte state = 5;
  /**
   * Milliseconds the run loop sleeps between repaints; adjustFrameDelay keeps it between 10 and
   * 100.
   */
  private int frameDelay;
  /**
   * Next id that nextId hands out; resetWidgets sweeps ids from this value down to 0.
   */
  private int idCounter;
  private boolean formShown;
  private boolean connected;
  private boolean emailSet;
  private boolean upHeld;
  private boolean downHeld;
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean paused = false;
  private static boolean fullScreen = false;
  /**
   * Registered widgets in registration order; mouse dispatch and Tab focus both walk this order,
   * and addWidget keeps entries unique.
   */
  private Vector widgets;
  private ServerConnection connection;
  private GameBoard screen;
  private Thread thread;
  /**
   * Read by the run loop on its own thread and written by start and stop.
   */
  private volatile boolean running;
  private TextPanel nameField;
  private TextPanel passwordField;
  private static Dimension appSize;

  /**
   * Keyed by the relative file name; init replaces both tables with empty ones.
   */
  private static Hashtable imageCache;
  private static Hashtable audioCache;

  public void init()
  {
    this.frameDelay = 20;
    this.idCounter = 0;
    this.formShown = false;
    this.emailSet = false;
    this.widgets = new Vector();
    imageCache = new Hashtable();
    audioCache = new Hashtable();

    // Alphabet.load calls this applet's loadImage, so the image cache created just above must
    // already exist.
    Alphabet.load(this);

    this.screen = new GameBoard(this);

    TextPanel label = new TextPanel(this, 50);
    label.setColor(-7253);
    label.setText("name");
    label.setPosition(20, 40);
    this.screen.addEntity(label);

    this.nameField = new TextPanel(this, 50);
    this.nameField.setController(this);
    this.nameField.setPosition(75, 40);
    this.nameField.setBordered(true);
    this.nameField.setText("");
    addWidget(this.nameField);
    this.screen.addEntity(this.nameField);

    label = new TextPanel(this, 50);
    label.setColor(-7253);
    label.setText("password");
    label.setPosition(20, 60);
    this.screen.addEntity(label);

    this.passwordField = new TextPanel(this, 50);
    this.passwordField.setController(this);
    this.passwordField.setPosition(75, 60);
    this.passwordField.setBordered(true);
    this.passwordField.setPasswordMode('*');
    this.passwordField.setText("");
    addWidget(this.passwordField);
    this.screen.addEntity(this.passwordField);

    label = new TextPanel(this, 18);
    label.setColor(-509952);
    label.setController(this);
    label.setPosition(134, 60);
    label.setCallbackEnabled(false);
    label.setText(" go");
    label.setKeepText(true);
    addWidget(label);
    this.screen.addEntity(label);

    this.emailSet = false;

    try
    {
      // Turning off focus traversal keys lets Tab reach keyDown, where it cycles between text
      // panels; the catch covers runtimes that lack these methods.
      setFocusTraversalKeysEnabled(false);
      getFocusCycleRootAncestor().setFocusTraversalKeysEnabled(false);
    }
    catch (NoSuchMethodError e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The message always shows. The form is built at most once, guarded by formShown.
   */
  public final void createCharacterForm()
  {
    this.screen.showMessage("enter e-mail");
    if (this.formShown) {
      return;
    }

    TextPanel label = new TextPanel(this, 50);
    label.setColor(-7253);
    label.setText("e-mail");
    label.setPosition(20, 80);
    this.screen.addEntity(label);

    TextPanel textField = new TextPanel(this, 80, 3, false);
    textField.setController(this);
    textField.setPosition(75, 80);
    textField.setBordered(true);
    addWidget(textField);
    this.screen.addEntity(textField);
    requestFocus(textField);

    label = new TextPanel(this, 50);
    label.setColor(-7253);
    label.setText("character");
    label.setPosition(20, 117);
    this.screen.addEntity(label);

    ToggleSprite malePicture = new ToggleSprite(this, "character/wizard");
    malePicture.setController(this);
    malePicture.setState(10);
    malePicture.setPosition(75, 116);
    addWidget(malePicture);
    this.screen.addEntity(malePicture);

    ToggleSprite female = new ToggleSprite(this, "character/sorceress");
    female.setController(this);
    female.setState(11);
    female.setPosition(96, 116);
    addWidget(female);
    this.screen.addEntity(female);

    label = new TextPanel(this, 50);
    label.setColor(-7253);
    label.setText("color");
    label.setPosition(20, 140);
    this.screen.addEntity(label);

    ColorPalette palette = new ColorPalette(this, 80, 20);
    palette.setController(this);
    palette.setPosition(75, 137);
    addWidget(palette);
    this.screen.addEntity(palette);

    // Both character toggles hang off the palette, so sendChat can reach the chosen character
    // through the palette's getChild.
    malePicture.setParent(palette);
    female.setParent(palette);

    this.formShown = true;
  }

  public final void resetWidgets()
  {
    // Removes every entity id handed out by nextId, from idCounter down to 0, then restarts
    // numbering.
    int i = this.idCounter;
    while (i >= 0)
    {
      this.widgets.remove(this.screen.removeEntity(new Integer(i--)));
    }

    this.idCounter = 0;

    InteractiveSprite messageBox = this.screen.getMessageBox();
    messageBox.setDraggable(true);
    // Registers the board's message box again as a draggable widget; addWidget ignores it if it is
    // still in the list.
    addWidget(messageBox);

    this.nameField.clear();
    this.passwordField.clear();
  }

  /**
   * Post-increment, so the first call returns 0, the next 1, and so on until resetWidgets sets the
   * counter back to 0.
   */
  public final int nextId()
  {
    return this.idCounter++;
  }

  public final ServerConnection getConnection()
  {
    return this.connection;
  }

  /**
   * Takes the outcome of a connection attempt; only success starts the board, and the connected
   * flag gates sendChat, stop and destroy.
   */
  public final void setConnected(boolean succeeded)
  {
    this.connected = succeeded;

    if (succeeded)
    {
      this.screen.showMessage("enter name", false);
      this.screen.start();
    }
    else
    {
      this.screen.showMessage("connection refused", -5636096);
    }
  }

  public void start()
  {
    if (!this.running)
    {
      this.running = true;
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Clearing running ends the run loop after its current sleep; the connection and board are
   * stopped only when a connection succeeded.
   */
  public void stop()
  {
    if (this.running)
    {
      this.running = false;
    }

    if (this.connected)
    {
      this.connection.stop();
      this.screen.stop();
      this.screen.hidePalette();
    }
  }

  public final void playSound(String fileName)
  {
    // Sound names resolve under audio/ inside the media folder; a clip that cannot be loaded is
    // skipped without error.
    AudioClip clip = loadAudio("audio/" + fileName);
    if (clip != null)
      clip.play();
  }

  /**
   * Names resolve under /html/media/game/ on the classpath. The first call waits until the image
   * is fully loaded, and later calls return the cached Image without waiting.
   */
  public final Image loadImage(String fileName)
  {
    if (imageCache.containsKey(fileName))
    {
      return (Image) imageCache.get(fileName);
    }
    Image image = null;

    URL url = getClass().getResource("/html/media/game/" + fileName);
    if (url != null)
      image = getImage(url);
    imageCache.put(fileName, image);

    return waitForImage(image);
  }

  /**
   * Blocks the caller until the tracker finishes with the image; on interrupt the trace is printed
   * and the image is returned anyway, possibly incomplete.
   */
  public final Image waitForImage(Image image)
  {
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try
    {
      tracker.waitForID(0);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Unlike loadImage, only a non-null clip is cached, so a missing file is looked up again on each
   * call; any Error thrown while loading yields null.
   */
  public final AudioClip loadAudio(String fileName)
  {
    AudioClip audio = null;
    try
    {
      if (audioCache.containsKey(fileName))
      {
        return (AudioClip) audioCache.get(fileName);
      }
      URL url = getClass().getResource("/html/media/game/" + fileName);
      if (url != null)
        audio = getAudioClip(url);
      if (audio != null)
        audioCache.put(fileName, audio);
    }
    catch (Error e) {
      return null;
    }
    return audio;
  }

  /**
   * Collects the login fields from widgets by sprite id: 2 for name, 4 for password, 7 for e-mail,
   * 12 for the colour palette. Fields with no matching widget stay null, and the indexes stay 0
   * when there is no palette.
   */
  public final void sendChat(String message)
  {
    String name = null;
    String password = null;
    String email = null;
    InteractiveSprite paletteSprite = null;

    Enumeration e = this.widgets.elements();
    InteractiveSprite sprite;
    while (e.hasMoreElements())
    {
      sprite = (InteractiveSprite) e.nextElement();
      switch (sprite.getSpriteId())
      {
      case 2:
        name = sprite.getKey();
        break;
      case 4:
        password = sprite.getKey();
        break;
      case 7:
        email = sprite.getKey();
        break;
      case 12:
        paletteSprite = sprite;
        break;
      }
    }
    try
    {
      int colorIndex = 0;
      int characterIndex = 0;

      if (paletteSprite != null)
      {
        // The palette's key is the colour index and its child's key the character index; a
        // non-numeric key throws NumberFormatException, which the IOException catch does not
        // handle.
        colorIndex = Integer.parseInt(paletteSprite.getKey());
        sprite = (InteractiveSprite) paletteSprite.getChild();
        if (sprite != null)
          characterIndex = Integer.parseInt(sprite.getKey());
      }
      // Nothing is sent unless a connection object exists and the last connection attempt
      // succeeded.
      if ((this.connection != null) && (this.connected))
      {
        this.connection.submitLogin(name,
          password, email,
          characterIndex, colorIndex);
      }
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
  }

  public final void addWidget(CellQuery widget)
  {
    if (!this.widgets.contains(widget))
      this.widgets.addElement(widget);
  }

  /**
   * The one widget that receives typed keys; requestFocus locks the new one and unlocks the
   * previous one.
   */
  private static InteractiveSprite focused = null;

  /**
   * Focus moves only when the button reports pressed; otherwise the current focus is kept and
   * false is returned.
   */
  public static boolean requestFocus(InteractiveSprite button) {
    if (button.isPressed()) {
      if (focused != null) {
        focused.setLocked(false);
      }
      focused = button;
      focused.setLocked(true);

      return true;
    }

    return false;
  }

  public final boolean isRunning()
  {
    return this.running;
  }

  /**
   * A true argument lowers the delay and so raises the rate: a delay of 20 shows "fps 50.0", and
   * one step gives 19, shown as about 52.6. Nothing changes while the connection reports it is not
   * connected.
   */
  private void adjustFrameDelay(boolean increase)
  {
    if (!this.connection.isConnected())
      return;
    this.frameDelay += (increase ? -1 : 1);

    if (this.frameDelay < 10)
      this.frameDelay = 10;
    if (this.frameDelay > 100)
      this.frameDelay = 100;
    this.screen.showMessageWithCode("fps " + 1000.0F / this.frameDelay, false, 0, 100);
  }

  public void destroy()
  {
    // After a successful connection, sends a leave notice and then disconnects; IO errors during
    // shutdown are ignored.
    if (this.connected)
      try
      {
        this.connection.sendLeave();
        this.connection.disconnect();
      }
      catch (IOException ignored)
      {
      }
    }

  public final void hidePalette() { this.screen.hidePalette(); }

  public boolean keyDown(Event e, int keyCode)
  {
    handleKeyDown(keyCode);
    return true;
  }

  public boolean keyUp(Event e, int keyCode)
  {
    handleKeyUp(keyCode);
    return true;
  }

  /**
   * Enter, Backspace and Tab act on the focused widget first, then come the arrows and hot keys.
   * Any remaining code below 35 or from 38 to 254 is typed into the focused widget, and other
   * codes are dropped. Nothing happens when no widget has focus.
   */
  public final void handleKeyDown(int keyCode)
  {
    if ((keyCode == this.state) || (focused == null)) {
      return;
    }
    try {
      switch (keyCode)
      {
      case Event.ENTER:
        focused.submit();
        return;
      case Event.BACK_SPACE:
        focused.backspace();
        return;
      case Event.TAB:
        // Tab moves the focus to the next text panel, wrapping around
        boolean repeat = false;
        InteractiveSprite next = null;
        Enumeration e = this.widgets.elements();
        while (e.hasMoreElements())
        {
          InteractiveSprite ui = (InteractiveSprite)e.nextElement();
          if ((ui instanceof TextPanel)) {
            if (next == null)
              next = ui;
            if ((repeat) && (requestFocus(ui))) {
              return;
            }
            if (ui.equals(focused)) {
              repeat = true;
            }
          }
        }
        // Reached when no text panel after the focused one took focus, so focus wraps to the first
        // text panel; if the focused widget is not among the text panels, focus stays put.
        if (repeat)
          requestFocus(next);
        return;
      }

      switch (keyCode)
      {
      // The held flags keep key repeat from resending the same direction.
      case Event.UP:
        if (!this.upHeld)
        {
          this.upHeld = true;

          if (this.state != 1)
          {
            sendState((byte) 1);
          }
        }
        return;
      case Event.DOWN:
        if (!this.downHeld)
        {
          this.downHeld = true;

          if (this.state != 2)
          {
            sendState((byte) 2);
          }
        }
        return;
      case Event.LEFT:
        if (!this.leftHeld)
        {
          this.leftHeld = true;

          if (this.state != 3)
          {
            sendState((byte) 3);
          }
        }
        return;
      case Event.RIGHT:
        if (!this.rightHeld)
        {
          this.rightHeld = true;

          if (this.state != 4)
          {
            sendState((byte) 4);
          }
        }
        return;
      case Event.ESCAPE:
      case Event.F1:
        this.screen.togglePalette();
        return;
      // Key codes 32, 43 and 45 are the space, plus and minus characters.
      case 32:
        this.screen.attack();
        return;
      case 43:
        adjustFrameDelay(true);
        return;
      case 45:
        adjustFrameDelay(false);
        return;
      case Event.PGDN:
      case Event.F3:
        toggleFullScreen();
        return;
      case Event.END:
      case Event.F2:
        this.connection.sendRoomSave();
        return;
      case Event.HOME:
        this.connection.sendEntityAction((byte) 8);
        return;
      // Falls through to the range check, which drops 65535, so only key 64 is typed.
      case 65535:
        focused.typeKey(64);
        break;
      }
      if ((keyCode < 35) || ((keyCode > 37) && (keyCode < 255)))
        focused.typeKey(keyCode);
      else
        return;
    } catch (IOException e) {
      e.printStackTrace(); }
  }

  /**
   * Entering full screen switches only if the device offers a 320x240 mode at 32-bit depth; the
   * flag flips either way, so the next call leaves full screen.
   */
  private static void toggleFullScreen() {
    boolean fullScreen = !Game.fullScreen;
    GraphicsDevice gs = GraphicsEnvironment.getLocalGraphicsEnvironment()
      .getDefaultScreenDevice();
    Game.fullScreen = fullScreen;

    if (fullScreen) {

      DisplayMode[] displayModes = gs.getDisplayModes();
      for (int i = 0; i < displayModes.length; i++) {
        if ((displayModes[i].getWidth() == 320) &&
          (displayModes[i].getHeight() == 240) &&
          (displayModes[i].getBitDepth() == 32))
        {
          gs.setFullScreenWindow(frame);
          gs.setDisplayMode(displayModes[i]);

          System.out.println(displayModes[i].getWidth() + " " + displayModes[i].getHeight() + " "
            + displayModes[i].getBitDepth() + " " + displayModes[i].getRefreshRate());
          break;
        }
      }

    }
    else
      gs.setFullScreenWindow(null);
  }

  /**
   * Releasing an arrow clears its held flag and sends idle if that direction was current, then
   * resends any arrow still held. For example, with Left held and Up pressed after it, releasing
   * Up sends 5 and then 3. Keys other than the arrows and Tab call GameBoard.initStatics.
   */
  public final void handleKeyUp(int keyCode)
  {
    switch (keyCode)
    {
    case Event.UP:
      this.upHeld = false;

      if (this.state == 1) {
        resetState();
      }

      break;
    case Event.DOWN:
      this.downHeld = false;

      if (this.state == 2) {
        resetState();
      }

      break;
    case Event.LEFT:
      this.leftHeld = false;

      if (this.state == 3) {
        resetState();
      }

      break;
    case Event.RIGHT:
      this.rightHeld = false;

      if (this.state == 4) {
        resetState();
      }

      break;
    case Event.TAB:
      break;
    default:
      GameBoard.initStatics();
    }

    try
    {
      if (this.upHeld)
        sendState((byte) 1);
      else if (this.downHeld)
        sendState((byte) 2);
      else if (this.leftHeld)
        sendState((byte) 3);
      else if (this.rightHeld)
        sendState((byte) 4);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Skips sending when the state is unchanged or the board is exiting, so key repeat creates no
   * extra traffic.
   */
  private void sendState(byte newState) throws IOException {
    if ((this.state == newState) || (this.screen.exiting))
      return;
    this.state = newState;
    this.connection.sendEntityAction(this.state);
  }

  /**
   * Any player action on the board other than idle 5 sets the state back to 5 and sends it.
   */
  public final void checkState()
  {
    byte state = this.screen.getPlayer().getAction();
    if (state != 5)
      resetState();
  }

  private void resetState()
  {
    try
    {
      if (!this.screen.exiting)
      {
        this.state = 5;
        this.connection.sendEntityAction(this.state);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The first widget in registration order that returns true consumes the press, and later widgets
   * never see it; mouseDrag and mouseUp below follow the same rule.
   */
  public boolean mouseDown(Event event, int x, int y) {
    Enumeration e = this.widgets.elements();
    while (e.hasMoreElements()) {
      CellQuery widget = (CellQuery)e.nextElement();
      if (widget.mouseDown(x, y))
        return true;
    }
    return false;
  }

  public boolean mouseDrag(Event event, int x, int y) {
    Enumeration e = this.widgets.elements();
    while (e.hasMoreElements()) {
      CellQuery widget = (CellQuery)e.nextElement();
      if (widget.mouseDrag(x, y))
        return true;
    }
    return false;
  }

  public boolean mouseUp(Event event, int x, int y) {
    Enumeration e = this.widgets.elements();
    while (e.hasMoreElements()) {
      CellQuery widget = (CellQuery)e.nextElement();
      if (widget.mouseUp(x, y))
        return true;
    }
    return false;
  }

  /**
   * Calls paint directly, skipping the background clear that the default update does first.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    if (this.screen != null) {
      this.screen.render(g);
    }
  }

  public static void main(String[] args)
  {
    // appSize is set before the window is built, so the size methods already return 192x192.
    Game.appSize = new Dimension(192, 192);
    Game.frame = new AppletWindow(new Game(), "MageQuest");
  }

  /**
   * appSize is set only by main; otherwise the inherited AWT sizes apply, and the two methods
   * below follow the same rule.
   */
  public Dimension size()
  {
    if (appSize == null) {
      return super.size();
    }
    return Game.appSize;
  }

  public Dimension minimumSize()
  {
    if (Game.appSize == null) {
      return super.minimumSize();
    }
    return appSize;
  }

  public Dimension preferredSize()
  {
    if (appSize == null) {
      return super.preferredSize();
    }
    return Game.appSize;
  }

  public Game()
  {
    new JoypadReader(this);
  }

  /**
   * Runs on the game thread. It parses the XML config into XmlParser.elementsById, where a failure
   * only shows a message, then creates, registers and starts the ServerConnection and repaints
   * every frameDelay ms while running.
   */
  public void run()
  {
    repaint();

    try {
      throw new XmlException("Just to run as standalone!");
    } catch (XmlException ignored) {
      try {
        new XmlParser(getClass().getResource("/html/teltezo.xml"));
      } catch (XmlException exception) {
        this.screen.showMessage("xml offline", -5636096);
      }

      repaint();

      this.connection = new ServerConnection(this, this.screen);
      this.screen.setConnection(this.connection);

      repaint();
      this.connection.start();
      repaint();

      // Exceptions inside the loop are printed and the loop goes on.
      while (this.running)
        try {
          repaint();
          Thread.sleep(this.frameDelay);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
  }
}
