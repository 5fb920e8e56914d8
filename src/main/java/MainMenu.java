import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen of the application. It owns the map buffers, the tile index of segments, scrolling
 * and zooming, and the selection cursor.
 */
public class MainMenu extends Canvas implements CommandListener, Runnable {
    public JMNApp app;				//!< Main application instance
    public Display display; //!< \brief The display of the application.  Used
            //!for switching between displays.
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    private Thread worker;

    // Menu items
    public Command searchCommand; //!< >search->
    public Command pointerCommand; //!< >pointer->
    public Command helpCommand; //!< >help->
    public Command exitCommand; //!< >exit->
    public Command settingsCommand; //!< >settings->
    public Command aboutCommand; //!< >about->
    public Command okCommand; //!< >ok->
    public Command cancelCommand; //!< >cancel->
    
    // Secondary menu screens
    public WordInputCanvas searchScreen; //!< Screen for the street search.
    public OptionsForm settingsScreen; //!< \brief Form for changing
    //!settings.

    public MessageForm alertBox; //!< \brief A message box to display
    //!the help and about texts.
    
    // Other containers
    public MapData mapData; //!< \brief An object which stores all of the data
    //!about the map in memory.

public Image buffer; //!< \brief The buffer of what the user sees
    //!on the screen.
    public Image backBuffer;
    public Graphics bufferGraphics; //!< \brief The drawing
    //!object for the onscreen buffer.
    public Graphics backGraphics; //!< \brief The drawing
    //!object for the backBuffer.
    public Image icon; //!< \brief Icon strip whose parts are drawn
    //!at the corners of the screen.
    public boolean firstPaint = true; //!< \brief TRUE if the next paint
    //!draws only the icon.

    // map screen data
    public int tileWidth = 64;		//!< \brief Width in pixels of the tiles
    //!used to index the segments
    public int tileHeight = 64;          			//!< Same, but in Y
    /**
     * 32 tiles of 64 give 2048, matching mapPixelWidth. The 22 rows cover only 1408 pixels, so
     * lower points fall into the last row.
     */
    public int mapWidth = 32; 		//!< Width in tiles  
    public int mapHeight = 22;    			//!< Same, but in Y
    
    /**
     * Per-tile arrays of segment indexes, [column][row]. Only the first cellCounts entries are
     * filled, and tiles with no segments keep null.
     */
    public short[][][] cellObjects = new short[mapWidth][mapHeight][];
    								//!<  indexes of the segments in each tile
     public short[][] cellCounts = new short[mapWidth][mapHeight];
    public int viewX = 0;          //!< \brief Current left side of view box in pixels,
    //!measured from the left side of the current map file
    public int viewY = 0; //!<  Same, but in Y
     public int lastViewX = 0; // the previous position seen, used for scrolling
    public int lastViewY = 0; // by shifting the visible buffer
     public int lastZoom = 0; //!< The most recent zoom level,
        //!used to pick up when the map is zoomed
public int clipX = 0; //!< \brief Furthest left X coordinate to be drawn
        //!in relation to the map itself (as opposed to the viewports)
    public int clipY = 0;  //!< Same, but in Y
    public int clipW = 0; //!< Width of clipping area
    public int clipH = 0; //!< Same, but in Height
    public boolean fullRedraw = true; //!< \brief TRUE if the clip area of the
    //!map buffer must be redrawn.
    
    public int screenWidth = 128;           //!< \brief Width of the device screen
    public int screenHeight = 128;	//!< Same, but in Y
    public byte zoomLevel = 0; //!< \brief Zoom level, from 0 for the
    //!whole map to 3 for the most detailed view.
    public boolean mapDirty = true; //!< TRUE if the map has just been
        //!zoomed and should be fully redrawn
    public byte[] zoomDivisors = new byte[] {4, 2, 2, 1};
     /**
      * zoomScales gives map pixels per screen pixel at each level: at 128 pixels wide, level 0
      * shows 2048 map pixels, level 1 shows 512, level 2 256, level 3 128. zoomDivisors[n] equals
      * zoomScales[n] / zoomScales[n + 1] (4, 2, 2), so the zoom box covers exactly what the next
      * level shows.
      */
     public byte[] zoomScales = new byte[] {16, 4, 2, 1};
    
    public byte mode = 0; //!< \brief Modes for the application
    //!and for drawing the screen.  0 for scrolling the map,
    //!1 for choosing the area to zoom into, and 6 for
    //!selecting segments with the center cursor.
    public byte lastMode = 0;
    /**
     * previousMode is restored when the zoom box (mode 1) ends; lastMode is restored when key 0
     * leaves mode 6.
     */
    public byte previousMode = 0;
    public int mapPixelWidth = 2048;      //!< \brief The width of the map, in pixels.
    public int mapPixelHeight = 2048; //!< \brief The height of the map, in pixels.
    public byte scrollStep = 32; //!< How many main-dimension pixels to scroll each move
    //!on the screen. When moving up, down, left, or right,
    //!we move this many pixels in that direction.
    
    public int cursorX = 0; //!< \brief The current X coordinate of the
        //!zoom box on the screen
    public int cursorY = 0; //!< Same, but in Y
    public int centerX = screenWidth / 2; //!<  The X coordinate of the center cursor in mode 6
    public int centerY = screenHeight / 2; //!< The Y coordinate of the center cursor in mode 6
    public boolean paused = false;
    public boolean initialized = false;
    public int tick = 0;
    public int frameCount = 0;
    public int pendingRedraw = 0;
     public int loadState = 0;
    /**
     * Holds up to 20 hits from the cursor. Indexes pair with selectedFlags.
     */
    public short[] selectedIds;
    public boolean[] selectedFlags;
    public byte selectionCount = 0;
    public byte selectionIndex = 0;
    public boolean hasOverlay = false;
    public boolean showGrid = false;
    public boolean showScale = false;
    public boolean showCompass = false;
    public boolean hasSelection = false; //!< TRUE if an object or segment is currently selected
    public boolean showRoutes = true;
    public boolean showRivers = true; //!< TRUE if the rivers should be drawn
    public boolean showIcon = true; //!<  TRUE if the icon should be shown at the top
    public boolean highDetail = false; //!< TRUE if the intermediate points of segments are drawn at zoom level 1
    public boolean showScaleBar = false; //!< TRUE if a scale bar should be drawn on the screen
    public boolean showMinimap = true; //!< TRUE if we should show a minimap of the location in the screen's corner
    public boolean showHints = false;
    public int selectedObject = -1; //!< ID of the object that the user has selected; -1 if none
    public int selectedEdge = -1; //!< ID of a selected edge
    public boolean drawTopLabel = false; //!< TRUE if we should draw a label for the selected object at the top of the screen
    public boolean drawBottomLabel = false; //!< TRUE if we should draw a label for the selected object at the bottom of the screen
    public String topLabel = ""; //!< A label for a selected object to be displayed at the top of the screen
    public String bottomLabel = ""; //!< A label for a selected object to be displayed at the bottom of the screen
    public int markerX = 0; //!< The X coordinate of an icon to be placed at a set location
    public int markerY = 0; //!< The Y coordinate
    public boolean showMarker = false; //!< TRUE if the marker icon should be drawn on the map.
    public boolean moved = false; //!< TRUE if we have already moved this click.  Reset after the map buffer is redrawn.
    public String sessionId = ""; //!< An autogenerated ID, saved with the settings
    public int startX; //!<  The x coordinate of a point in a polyline
    public int startY; //!< The y coordinate of a point in a polyline
    public int endX; //!< The x coordinate of another point in a polyline
    public int endY; //!< The y coordinate of a point in a polyline
    public int startNode; //!< The index of the start node of the edge being drawn
    public int endNode; //!< The index of the end node of the edge being drawn
    public int minimapX; //!< The X coordinate of the view box in the minimap
    public int minimapY; //!< The Y coordinate
    public int minimapW; //!< The width of the view box in the minimap
    public int minimapH; //!< The height of the view box in the minimap
    public int minimapCellW; //!< The width of the minimap
    public int minimapCellH; //!< The height of the minimap


// Number of segments in each tile, by row
     public byte[][] cellDensity = new byte[][] {
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 3, 3, 3, 1, 7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 4, 6, 20, 39, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4, 6, 6, 12, 7, 9, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 3, 6, 4, 1, 21, 47, 36, 20, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 9, 4, 1, 3, 24, 81, 39, 36, 13, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 4, 3, 8, 4, 1, 9, 10, 1, 12, 43, 42, 7, 3, 7, 27, 29, 10, 0, 0, 0, 0, 0},
          {0, 0, 0, 0, 0, 0, 1, 1, 2, 28, 32, 14, 5, 3, 27, 36, 34, 2, 0, 1, 15, 6, 1, 13, 53, 48, 64, 57, 7, 0, 0, 0},
          {0, 0, 0, 1, 1, 4, 7, 7, 2, 23, 28, 30, 1, 1, 30, 35, 25, 23, 11, 2, 0, 3, 5, 17, 50, 48, 69, 16, 1, 1, 0, 0},
          {0, 0, 0, 1, 3, 7, 1, 0, 0, 1, 5, 9, 41, 30, 36, 21, 11, 10, 0, 0, 0, 1, 4, 29, 46, 48, 9, 1, 1, 0, 0, 0},
          {0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 3, 29, 44, 30, 18, 6, 3, 1, 1, 0, 0, 2, 33, 43, 44, 17, 6, 1, 0, 0, 0, 0},
          {0, 0, 0, 9, 15, 28, 20, 3, 11, 7, 14, 25, 5, 5, 3, 8, 14, 22, 37, 24, 10, 8, 38, 56, 33, 16, 41, 0, 0, 0, 0, 0},
          {1, 0, 0, 35, 31, 30, 0, 0, 4, 11, 44, 28, 46, 27, 16, 10, 33, 24, 24, 18, 11, 1, 45, 48, 44, 21, 22, 0, 0, 0, 0, 0},
          {0, 5, 2, 34, 53, 25, 0, 0, 0, 20, 46, 52, 22, 19, 5, 11, 3, 35, 25, 14, 12, 31, 51, 35, 7, 3, 1, 0, 0, 1, 2, 2},
          {0, 3, 7, 28, 26, 43, 8, 0, 0, 24, 51, 68, 48, 35, 27, 30, 18, 40, 24, 31, 44, 43, 48, 17, 10, 13, 15, 19, 27, 23, 7, 4},
          {0, 3, 3, 3, 24, 41, 51, 32, 25, 25, 47, 41, 36, 37, 32, 27, 18, 28, 23, 25, 55, 33, 39, 45, 11, 19, 28, 40, 39, 24, 14, 1},
          {0, 1, 0, 3, 25, 38, 59, 38, 44, 41, 25, 17, 18, 23, 15, 33, 26, 32, 64, 60, 45, 36, 40, 30, 25, 6, 23, 38, 24, 12, 0, 0},
          {0, 3, 1, 3, 19, 19, 42, 41, 36, 36, 42, 36, 8, 55, 65, 53, 26, 23, 11, 10, 6, 3, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0},
          {1, 6, 2, 7, 6, 7, 46, 37, 27, 38, 27, 50, 35, 12, 14, 12, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {1, 4, 1, 1, 1, 5, 59, 33, 39, 36, 33, 54, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {1, 4, 1, 5, 5, 0, 0, 6, 41, 26, 26, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {1, 13, 12, 36, 26, 10, 22, 22, 8, 19, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {0, 0, 11, 28, 26, 26, 18, 5, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
     };

    // constructor

    public MainMenu(JMNApp myApp) {
        // get handles to our parent and our display
        app = myApp;
        display = Display.getDisplay(app);

        System.gc();

        // load map data
        mapData = new MapData(app);
        System.gc();
        System.out.println("cccc");
        // Needs mapData loaded first; it reads every segment.
        buildCellIndex();
        System.gc();
        app.splashCanvas.addProgress((byte) 5);

        // load icon
        try {
            icon = Image.createImage("/metro_ico.png");
        } catch (IOException e) {
        }

        // message box
        alertBox = new MessageForm(app, this, app.strings.messages[15], app.strings.messages[16], 3);
        app.splashCanvas.addProgress((byte) 5);

        System.out.println("aaaa");

        System.out.println("bbbb");
        app.splashCanvas.addProgress((byte) 5);

        // search screen
        searchScreen = new WordInputCanvas(app, this);
        app.splashCanvas.addProgress((byte) 5);
        app.splashCanvas.addProgress((byte) 5);

        settingsScreen = new OptionsForm(app, this);
        settingsScreen.loadFromStore();

        // loadFromStore may fill sessionId; only an empty one is generated and saved.
        if (sessionId.length() == 0) {
            sessionId = String.valueOf(Math.abs((new Random((new Date()).getTime()).nextLong() / 100000) * 211));
            settingsScreen.saveToStore();
        }

        System.gc();
        app.splashCanvas.addProgress((byte) 5);


        // menu items
        pointerCommand = new Command(app.strings.menuLabels[4], Command.SCREEN, 1);
        searchCommand = new Command(app.strings.menuLabels[0], Command.SCREEN, 2);
        helpCommand = new Command(app.strings.menuLabels[5], Command.SCREEN, 7);
        settingsCommand = new Command(app.strings.menuLabels[10], Command.SCREEN, 8);
        exitCommand = new Command(app.strings.menuLabels[6], Command.EXIT, 15);
        aboutCommand = new Command(app.strings.menuLabels[94], Command.SCREEN, 9);

        // set up panel commands
        okCommand = new Command(app.strings.menuLabels[7], Command.OK, 0);
        cancelCommand = new Command(app.strings.menuLabels[8], Command.CANCEL, 14);
        setCommandListener(this);

        // set up screen variables and get ready to present the map screen
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Centres the view: at level 0 on a 128-pixel screen, 1024 - 2048 / 2 = 0.
        viewX = (mapPixelWidth / 2) - (fromZoomCoord(screenWidth, zoomLevel)) / 2;
        viewY = (mapPixelHeight / 2) - (fromZoomCoord(screenHeight, zoomLevel)) / 2;
        // Centres the zoom box: 64 - 128 / 4 / 2 = 48.
        cursorX = screenWidth / 2 - screenWidth / zoomDivisors[zoomLevel] / 2;
        cursorY = screenHeight / 2 - screenHeight / zoomDivisors[zoomLevel] / 2;
        selectedIds = new short[20];
        selectedFlags = new boolean[20];

        // set up buffers
        System.gc();
        // Created after the screen size is known; both buffers must match it for the shift copy in
        // paint.
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        app.splashCanvas.addProgress((byte) 5);

        // display map screen
        System.gc();
        addCommand(exitCommand);
        addCommand(helpCommand);
        addCommand(settingsCommand);
        addCommand(searchCommand);
        addCommand(pointerCommand);
        addCommand(aboutCommand);

        display.setCurrent(this);
        repaint();
    }

    // Commands

    public void commandAction(Command c, Displayable d) {
        // Commands run on a worker thread so commandAction returns at once. A command that arrives
        // while one is running is dropped.
        synchronized (this) {
            if (worker != null) {
                return;
            }

            pendingCommand = c;
            pendingDisplayable = d;
            worker = new Thread(this);
            worker.start();
        }
    }

    public void run() {
        // Only commands from this canvas are handled here; others just end the worker.
        if (pendingDisplayable == this) {
            if (pendingCommand == exitCommand) {
                app.notifyDestroyed();
            } else if (pendingCommand == helpCommand) {
                alertBox.configure(this, app.strings.menuLabels[5], app.strings.messages[24], 0);
                alertBox.showSelf();
            } else if (pendingCommand == aboutCommand) {
                alertBox.configure(this, app.strings.menuLabels[94], app.strings.messages[28] + app.strings.messages[29], 0);
                alertBox.showSelf();
            } else if (pendingCommand == searchCommand) {
                searchScreen.selectLayout();
                display.setCurrent(searchScreen);
            } else if (pendingCommand == pointerCommand) {
                // Enters cursor selection with the cross centred.
                setMode(6);
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
                repaint();
                System.gc();
            } else if (pendingCommand == settingsCommand) {
                display.setCurrent(settingsScreen);
            } else if (pendingCommand == cancelCommand) {
                setMode(0);
                repaint();
            }
        }
        System.gc();
        // The worker is cleared last, under the lock, so no new command starts until this one is
        // finished.
        synchronized (this) {
            worker = null;
        }
    }

    // screen
    public void paint(Graphics g) {
        // Draw only the icon first
        if(showIcon && firstPaint) {
            // Every repaint() runs paint twice when showIcon is true. The first pass draws only
            // the part of the icon strip inside this 12x12 clip at the top right and asks for
            // another paint; the second draws the map.
            g.setClip(screenWidth - 12, 1, 12, 12);
            g.drawImage(icon, screenWidth - 65, -73, Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0,screenWidth,screenHeight);
            firstPaint = false;
            repaint();
        } else {
            int i = 0, j = 0, r = 0, s = 0;
            int minX, minY, maxX, maxY;
            int viewW = fromZoomCoord(screenWidth, zoomLevel);
            int viewH = fromZoomCoord(screenHeight, zoomLevel);

            bufferGraphics.setColor(0x74ff);
            // --------------------------------------------------
            // if the view only scrolled, shift the old buffer and
            // redraw just the uncovered part; otherwise redraw
            // the whole buffer
            // --------------------------------------------------
            if ((zoomLevel == lastZoom) && (!mapDirty)) {
                // The zoom is unchanged, so the old buffer is reused. It is copied to backBuffer,
                // the buffer is cleared, and the copy is drawn back shifted by the scroll distance
                // in screen pixels.
                if ((viewX != lastViewX) || (viewY != lastViewY)) {
                    backGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
                    bufferGraphics.drawImage(backBuffer, toZoomCoord(lastViewX - viewX, zoomLevel), toZoomCoord(lastViewY - viewY, zoomLevel), Graphics.TOP | Graphics.LEFT);
                    // clipW and clipH are in screen pixels, while clipX and clipY are map pixels.
                    // Negative means the view moved right or down, so the strip to redraw lies at
                    // the far edge.
                    clipW = toZoomCoord(lastViewX - viewX, zoomLevel);
                    clipH = toZoomCoord(lastViewY - viewY, zoomLevel);
                    // A shift of more than one screen leaves nothing reusable, so the whole screen
                    // is redrawn.
                    if ((clipW > screenWidth) || (clipW < -1 * screenWidth) || (clipH > screenHeight) || (clipH < -1 * screenHeight)) {
                        clipX = viewX;
                        clipY = viewY;
                        clipW = screenWidth;
                        clipH = screenHeight;
                    } else {
                        // With no horizontal move, the strip to redraw spans the full width; the
                        // same holds for height below.
                        if (clipW == 0) {
                            clipX = viewX;
                            clipW = screenWidth;
                        }
                        if (clipH == 0) {
                            clipY = viewY;
                            clipH = screenHeight;
                        }
                        // Example at level 1 (scale 4): moving right by 128 map pixels gives clipW
                        // -32. The strip is then 32 screen pixels wide, starting at viewX + (128 -
                        // 32) * 4 = viewX + 384.
                        if (clipW < 0) {
                            clipW = -1 * clipW;
                            clipX = viewX + fromZoomCoord((screenWidth - clipW), zoomLevel);
                        } else if (clipW > 0) {
                            clipX = viewX;
                        }
                        if (clipH < 0) {
                            clipH = -1 * clipH;
                            clipY = viewY + fromZoomCoord((screenHeight - clipH), zoomLevel);
                        } else if (clipH > 0) {
                            clipY = viewY;
                        }
                    }
                    fullRedraw = true;
                }
            } else {
                // A zoom change or mapDirty invalidates the whole buffer, so it is cleared and the
                // full view redrawn.
                clipX = viewX;
                clipY = viewY;
                clipW = screenWidth;
                clipH = screenHeight;
                bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
                fullRedraw = true;
                mapDirty = false;
            }
            // These must be stored after the comparison above; the next paint measures its scroll
            // against them.
            lastZoom = zoomLevel;
            lastViewX = viewX;
            lastViewY = viewY;

            boolean showExtra = true;
            int extraWidth = 1;
            // Intermediate points are drawn only at levels 2 and 3, and at level 1 when highDetail
            // is set.
            if ((zoomLevel == 0) || ((zoomLevel == 1) && (!highDetail))) {
                showExtra = false;
            }
            if (fullRedraw) {
                // Tile range covering the clip area. Whole tiles are redrawn, so lines also land
                // on the shifted part, in the same place.
                i = clipX / tileWidth;
                r = clipY / tileHeight;
                j = (clipX + fromZoomCoord(clipW, zoomLevel)) / tileWidth;
                s = (clipY + fromZoomCoord(clipH, zoomLevel)) / tileHeight;
                if (j > mapWidth - 1) {
                    j = mapWidth - 1;
                }
                if (s > mapHeight - 1) {
                    s = mapHeight - 1;
                }
                if (i > mapWidth - 1) {
                    i = mapWidth - 1;
                }
                if (r > mapHeight - 1) {
                    r = mapHeight - 1;
                }
                if (i < 0) {
                    i = 0;
                }
                if (r < 0) {
                    r = 0;
                }
                bufferGraphics.setColor(0xff);
                if (showRivers) {
                    mapData.resetRiver();
                    // do-while draws the current river before nextRiver is asked, so the first
                    // river after resetRiver is always drawn.
                    do {
                        // Each river has riverLength / 3 points; consecutive points are joined, so
                        // n points give n - 1 lines.
                        for (int point = 0; point < mapData.riverLength / 3 - 1; point++) {
                            bufferGraphics.drawLine(toZoomCoord(-1 * viewX + mapData.getRiverX(point), zoomLevel), toZoomCoord(-1 * viewY + mapData.getRiverY(point), zoomLevel), toZoomCoord(-1 * viewX + mapData.getRiverX(point + 1), zoomLevel), toZoomCoord(-1 * viewY + mapData.getRiverY(point + 1), zoomLevel));
                        }
                    } while (mapData.nextRiver());
                }
                for (int column = i; column <= j; column++) {
                    for (int row = r; row <= s; row++) {
                        for (int n = 0; n < cellCounts[column][row]; n++) {
                            int width = mapData.segmentWidth(cellObjects[column][row][n]);
                            // The colour is set before the width-0 skip. A width outside 0..3
                            // keeps the previous colour.
                            switch (width) {
                                case 0:
                                    bufferGraphics.setColor(0xffffff);
                                    break;
                                case 1:
                                    bufferGraphics.setColor(0xdddddd);
                                    break;
                                case 2:
                                    bufferGraphics.setColor(0xbbbbbb);
                                    break;
                                case 3:
                                    bufferGraphics.setColor(0x999999);
                                    break;
                            }
                            // At level 0 only width-0 segments are drawn.
                            if ((zoomLevel == 0) && (width != 0)) {
                                continue;
                            }
                            drawEdge(bufferGraphics, cellObjects[column][row][n], (byte) extraWidth, true, showExtra);
                        }
                    }
                }
                // Clearing moved here lets the next scroll key act, one move per redraw.
                moved = false;
            }
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Tile range of the whole view, used for the selection overlays. Values stay below 32,
            // so the byte casts below keep them.
            i = (viewX) / tileWidth;
            r = (viewY) / tileHeight;
            j = ((viewX + viewW) / tileWidth);
            s = ((viewY + viewH) / tileHeight);

            if (j > mapWidth - 1) {
                j = mapWidth - 1;
            }
            if (s > mapHeight - 1) {
                s = mapHeight - 1;
            }
            if (i > mapWidth - 1) {
                i = mapWidth - 1;
            }
            if (r > mapHeight - 1) {
                r = mapHeight - 1;
            }
            if (i < 0) {
                i = 0;
            }
            if (r < 0) {
                r = 0;
            }
            // The selection is rebuilt from scratch during each paint in mode 6.
            selectionCount = 0;

            // ------------------------------
            // draw overlay segments
            // ------------------------------
            if (hasSelection) {
                g.setColor(0xff0000);
                if (selectedObject != -1) {
                    drawSelectedLines(g, (short) selectedObject, (byte) i, (byte) r, (byte) j, (byte) s, (byte) 2, showExtra);
                } else if (selectedEdge != -1) {
                    drawEdge(g, selectedEdge, (byte) 2, true, showExtra);
                }
            }
            g.setColor(0x0);
            // ------------------------------
            // draw selection
            // ------------------------------
            if (mode == 6) {
                // Only tiles within 3 screen pixels of the cross cursor are hit-tested.
                minX = (viewX + fromZoomCoord(centerX - 3, zoomLevel)) / tileWidth;
                minY = (viewY + fromZoomCoord(centerY - 3, zoomLevel)) / tileHeight;
                maxX = ((viewX + fromZoomCoord(centerX + 3, zoomLevel)) / tileWidth);
                maxY = ((viewY + fromZoomCoord(centerY + 3, zoomLevel)) / tileHeight);

                if (maxX > mapWidth - 1) {
                    maxX = mapWidth - 1;
                }
                if (maxY > mapHeight - 1) {
                    maxY = mapHeight - 1;
                }
                if (minX > mapWidth - 1) {
                    minX = mapWidth - 1;
                }
                if (minY > mapHeight - 1) {
                    minY = mapHeight - 1;
                }
                if (minX < 0) {
                    minX = 0;
                }
                if (minY < 0) {
                    minY = 0;
                }
                for (int column = minX; column <= maxX; column++) {
                    for (int row = minY; row <= maxY; row++) {
                        for (int n = 0; n < cellCounts[column][row]; n++) {
                            // drawing is false, so these calls only hit-test and fill the
                            // selection; nothing is drawn.
                            drawEdge(bufferGraphics, cellObjects[column][row][n], (byte) extraWidth, false, showExtra);
                        }
                    }
                }
                if (selectionCount > 0) {
                    // confirmAction only increments selectionIndex, so it wraps to the first entry
                    // here once it passes the last.
                    if (selectionIndex > selectionCount - 1) {
                        selectionIndex = 0;
                    }
                    g.setColor(0xff0000);
                    if (selectedFlags[selectionIndex]) {
                        drawEdge(g, selectedIds[selectionIndex], (byte) 2, true, showExtra);
                        mapData.seekAddName(selectedIds[selectionIndex]);
                        g.setColor(0x0);
                        // The label goes on the half of the screen away from the cursor.
                        if (centerY > screenHeight / 2) {
                            drawTopLabel = true;
                            topLabel = mapData.readAddName();
                        } else {
                            drawBottomLabel = true;
                            bottomLabel = mapData.readAddName();
                        }
                    } else {
                        drawSelectedLines(g, selectedIds[selectionIndex], (byte) i, (byte) r, (byte) j, (byte) s, (byte) 2, showExtra);
                        mapData.seekStreet(selectedIds[selectionIndex]);
                        g.setColor(0x0);
                        if (centerY > screenHeight / 2) {
                            drawTopLabel = true;
                            topLabel = mapData.readStreetName();
                        } else {
                            drawBottomLabel = true;
                            bottomLabel = mapData.readStreetName();
                        }
                    }
                }
            }
            // ------------------------------
            // draw marker
            // ------------------------------
            if (showMarker) {
                // The clip is 9 by 10 with its bottom-left at the marker point; the icon strip is
                // shifted so only that part shows.
                g.setClip(toZoomCoord(-1 * viewX + markerX, zoomLevel), toZoomCoord(-1 * viewY + markerY, zoomLevel)-10, 9, 10);
                g.drawImage(icon, toZoomCoord(-1 * viewX + markerX, zoomLevel) - 156, toZoomCoord(-1 * viewY + markerY, zoomLevel) - 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,screenHeight);
            }
            // The mode icon appears only in modes 1 and 6, in a 12x12 clip at the top left.
            g.setClip(1,1,12,12);
            switch(mode) {
                case 1:    g.drawImage(icon, -40, -69, Graphics.TOP | Graphics.LEFT); break;
                case 6:    g.drawImage(icon, -40, -81, Graphics.TOP | Graphics.LEFT); break;
            }
            g.setClip(0,0,screenWidth,screenHeight);
            if (showMinimap) {
                g.setColor(0x0);
                // With a 2048-pixel map the minimap is 16 by 16 pixels; the view box at level 0 is
                // also 16, and 4 at level 1.
                minimapCellW = mapPixelWidth / 128;
                minimapCellH = mapPixelHeight / 128;
                g.drawRect(screenWidth - minimapCellW, 0, minimapCellW, minimapCellH);
                minimapW = fromZoomCoord(screenWidth, zoomLevel) / 128;
                minimapH = fromZoomCoord(screenHeight, zoomLevel) / 128;
                minimapX = screenWidth - minimapCellW + viewX / 128;
                minimapY = viewY / 128;
                // Keeps the box's bottom line from running past the minimap frame.
                if (minimapY + minimapH > minimapCellH) {
                    minimapH--;
                }
                g.drawRect(minimapX, minimapY, minimapW, minimapH);
            }
            if (drawTopLabel) {
                app.textHelper.drawText(g, topLabel, screenWidth / 2, 0, true, 16777198, false);
            }
            if (drawBottomLabel) {
                app.textHelper.drawText(g, bottomLabel, screenWidth / 2, screenHeight - 13, true, 16777198, true);
            }
            if (mode == 6) {
                g.setColor(0x0);
                g.drawLine(centerX - 6, centerY, centerX + 6, centerY);
                g.drawLine(centerX, centerY - 6, centerX, centerY + 6);
            }
            if (mode == 1) {
                g.setColor(0xff0000);
                g.drawRect(cursorX, cursorY, screenWidth / zoomDivisors[zoomLevel], screenHeight / zoomDivisors[zoomLevel]);
                g.drawRect(cursorX + 1, cursorY + 1, (screenWidth / zoomDivisors[zoomLevel]) - 2, (screenHeight / zoomDivisors[zoomLevel]) - 2);
            }
            fullRedraw = false;
            if (showScaleBar) {
                g.setColor(0x0);
                app.textHelper.drawText(g, fromZoomCoord(200, zoomLevel) + "", 2, 20, false);
                g.drawLine(2, 35, 24, 35);
                g.drawLine(2, 33, 2, 37);
                g.drawLine(13, 34, 13, 36);
                g.drawLine(24, 33, 24, 37);
            }
            System.gc();
            // Labels are set again on every paint in mode 6, so they never outlive one frame.
            drawTopLabel = false;
            drawBottomLabel = false;
            // Rearms the icon-only first pass for the next repaint().
            firstPaint = true;
        }
    }

    /**
     * Fills cellObjects and cellCounts so each tile lists the segments that touch it. Painting and
     * hit-testing then only visit tiles near the view.
     */
    public void buildCellIndex() {
        // index every segment by the tiles it passes through
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                cellCounts[j][i] = 0;
                // Each tile's array gets exactly the count from cellDensity, which is indexed
                // [row][column], the reverse of cellObjects. A tile listed as 0 keeps a null
                // array. cellDensity must match what the loop below adds, or an index goes out of
                // bounds.
                if (cellDensity[i][j] > 0) {
                    cellObjects[j][i] = new short[cellDensity[i][j]];
                }
            }
        }
        for (int next = 0; next < mapData.segmentCount; next++) {
            // segmentCount must be at least 10. Below that the divisor is 0 and % throws
            // ArithmeticException. Otherwise progress grows by 4 about every tenth of the
            // segments.
            if (next % (mapData.segmentCount / 10) == 0) {
                app.splashCanvas.addProgress((byte) 4);
            }
            int startNode = mapData.getStartNode(next);
            int endNode = mapData.getEndNode(next);
            int nodeX = mapData.getNodeX(startNode);
            int nodeY = mapData.getNodeY(startNode);
            int nodeX2 = mapData.getNodeX(endNode);
            int nodeY2 = mapData.getNodeY(endNode);
            // Coordinates reach 4095 but the grid is only 32 by 22 tiles. Points beyond the grid
            // are counted in the last column or row; no lower clamp is needed because packed
            // coordinates are never negative.
            int i = nodeX / tileWidth;
            int j = nodeY / tileHeight;
            if (i > mapWidth - 1) {
                i = mapWidth - 1;
            }
            if (j > mapHeight - 1) {
                j = mapHeight - 1;
            }
            int r, s;
            r = nodeX2 / tileWidth;
            s = nodeY2 / tileHeight;
            if (r > mapWidth - 1) {
                r = mapWidth - 1;
            }
            if (s > mapHeight - 1) {
                s = mapHeight - 1;
            }
            // If the two endpoint tiles are the same or touch (differ by at most 1 per axis), only
            // those tiles get the segment, once if they are the same tile.
            if ((Math.abs(r - i) < 2) && (Math.abs(s - j) < 2)) {
                // up-to-2x2 case
                cellObjects[i][j][cellCounts[i][j]] = (short) next;
                cellCounts[i][j]++;
                if ((i != r) || (j != s)) {
                    cellObjects[r][s][cellCounts[r][s]] = (short) next;
                    cellCounts[r][s]++;
                }
            } else {
                // larger number case
                // add the segment to the tiles of both end points
                cellObjects[i][j][cellCounts[i][j]] = (short) next;
                cellCounts[i][j]++;
                cellObjects[r][s][cellCounts[r][s]] = (short) next;
                cellCounts[r][s]++;
                // Across a larger range, every other tile in the bounding box of the endpoint
                // tiles is tested; the endpoint tiles were already filled above.
                for (int column = Math.min(i, r); column <= Math.max(i, r); column++) {
                    for (int row = Math.min(j, s); row <= Math.max(j, s); row++) {
                        if (((column == i) && (row == j)) || ((column == r) && (row == s))) {
                            continue;
                        }
                        int extraS = 1;
                        int extraT = 1;
                        // When an endpoint was clamped into the last column or row, each test box
                        // stretches ten tiles that way. A segment whose end lies past the grid can
                        // then still meet it.
                        if ((i == mapWidth - 1) || (r == mapWidth - 1)) {
                            extraS = 10;
                        }
                        if ((j == mapHeight - 1) || (s == mapHeight - 1)) {
                            extraT = 10;
                        }
                        // A tile gets the segment only if the segment crosses one of the tile's
                        // two diagonals.
                        if (segmentsCross(nodeX, nodeY, nodeX2, nodeY2, column * tileWidth, row * tileHeight, (column + extraS) * tileWidth, (row + extraT) * tileHeight) || segmentsCross(nodeX, nodeY, nodeX2, nodeY2, (column + extraS) * tileWidth, row * tileHeight, column * tileWidth, (row + extraT) * tileHeight)) {
                            // the segment crosses a diagonal of this tile
                            cellObjects[column][row][cellCounts[column][row]] = (short) next;
                            cellCounts[column][row]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Integer division truncates toward zero, so negative offsets round toward zero.
     */
    private int toZoomCoord(int value, int zoomLevel) {
        return (value / zoomScales[zoomLevel]);
    }

    private int fromZoomCoord(int value, int zoomLevel) {
        return (value * zoomScales[zoomLevel]);
    }

    // Draws a segment, or, when drawing is false, tests it against the
    // center cursor and adds it to the selection.
    public void drawEdge(Graphics g, int index, byte extraWidth, boolean drawing, boolean showExtra) {
        // starting node stuff -----
        startNode = (mapData.getStartNode(index));
        // node coordinates are packed as two 12-bit values in three bytes
        startX = ((-1 * viewX + (((mapData.nodeData[startNode * 3] & 0x000000ff) << 4) ^ ((mapData.nodeData[startNode * 3 + 1] & 0x000000f0) >> 4))) / zoomScales[zoomLevel]);
        // Node coordinates are packed as two 12-bit values in three bytes. The first byte plus the
        // high half of the second give X; the low half of the second plus the third give Y. For
        // example, bytes 0x12, 0x34, 0x56 give X = 0x123 and Y = 0x456. XOR works like OR here
        // because the bit ranges never overlap, so each coordinate is 0 to 4095.
        startY = ((-1 * viewY + (((mapData.nodeData[startNode * 3 + 1] & 0x0000000f) << 8) ^ (mapData.nodeData[startNode * 3 + 2] & 0x000000ff))) / zoomScales[zoomLevel]);
        if (showExtra) {
            if (mapData.hasAddNodes(index)) {
                // intermediate points of the segment -----
                mapData.seekAddNode(index);
                // Each intermediate point takes 3 bytes; each becomes the start of the next piece,
                // so the last piece ends at the end node below.
                for (int i = 0; i < mapData.blockLength / 3; i++) {
                    endX = -1 * toZoomCoord(viewX, zoomLevel) + toZoomCoord(mapData.getAddNodeX(i), zoomLevel);
                    endY = -1 * toZoomCoord(viewY, zoomLevel) + toZoomCoord(mapData.getAddNodeY(i), zoomLevel);
                    if (!drawing) {
                        addHitObject(startX, startY, endX, endY, index);
                    } else {
                        g.drawLine(startX, startY, endX, endY);
                    }
                    startX = endX;
                    startY = endY;
                }
            }
        }
        endNode = mapData.getEndNode(index);
        endX = (-1 * viewX + (((mapData.nodeData[endNode * 3] & 0x000000ff) << 4) ^ ((mapData.nodeData[endNode * 3 + 1] & 0x000000f0) >> 4))) / zoomScales[zoomLevel];
        endY = (-1 * viewY + (((mapData.nodeData[endNode * 3 + 1] & 0x0000000f) << 8) ^ (mapData.nodeData[endNode * 3 + 2] & 0x000000ff))) / zoomScales[zoomLevel];
        if (!drawing) {
            addHitObject(startX, startY, endX, endY, index);
        } else {
            g.drawLine(startX, startY, endX, endY);
        }
    }

    // Adds the segment (or its object) to the selection if the line touches the center cursor
    public void addHitObject(int startX, int startY, int endX, int endY, int index) {
        // The segment hits if it crosses either arm of the 7-pixel cross at the cursor.
        if (segmentsCross(startX, startY, endX, endY, centerX - 3, centerY, centerX + 3, centerY) || segmentsCross(startX, startY, endX, endY, centerX, centerY - 3, centerX, centerY + 3)) {
            // An entry already present, either the same object or the same named segment, is
            // not added twice.
            for (byte b = 0; b < selectionCount; b++) {
                if ((!selectedFlags[b] && selectedIds[b] == mapData.getSegmentObject(index)) || (selectedFlags[b] && selectedIds[b] == index)) {
                    return;
                }
            }
            // The cap matches the 20-slot arrays; further hits are dropped.
            if (selectionCount < 20) {
                // Segments with their own added name are stored by index (flag true); others by
                // their object (flag false), so their whole object is highlighted.
                if (mapData.hasAddName(index)) {
                    selectedIds[selectionCount] = (short) index;
                    selectedFlags[selectionCount] = true;
                } else {
                    selectedIds[selectionCount] = mapData.getSegmentObject(index);
                    selectedFlags[selectionCount] = false;
                }
                selectionCount++;
            }
        }
    }

    // Draws every segment of the given object within the tile range
    public void drawSelectedLines(Graphics g, short objectId, byte minX, byte minY, byte maxX, byte maxY, byte width, boolean showExtra) {
        for (int column = minX; column <= maxX; column++) {
            for (int row = minY; row <= maxY; row++) {
                for (int n = 0; n < cellCounts[column][row]; n++) {
                    if (mapData.getSegmentObject(cellObjects[column][row][n]) == objectId) {
                        drawEdge(g, cellObjects[column][row][n], width, true, showExtra);
                    }
                }
            }
        }
    }

    /**
     * Keys are checked independently; a later match overwrites response, which decides the
     * repaint.
     */
    public void keyPressed(int keyCode) {
        boolean response = false;
        int action = getGameAction(keyCode);
        if ((keyCode == KEY_NUM2) || (action == UP)) {
        	response = moveUp();
        }
        if ((keyCode == KEY_NUM8) || (action == DOWN)) {
        	response = moveDown();
        }
        if ((keyCode == KEY_NUM4) || (action == LEFT)) {
        	response = moveLeft();
        }
        if ((keyCode == KEY_NUM6) || (action == RIGHT)) {
        	response = moveRight();
        }
        if ((keyCode == KEY_NUM5) || (action == FIRE)) {
        	confirmAction();
        	response = true;
        }
        // Key 1 opens the zoom box only below level 3. Pressing it in mode 1 closes the box
        // through setMode's toggle.
        if ((keyCode == KEY_NUM1) && canZoomIn()) {
        	setMode(1);
        	cursorX = screenWidth / 2 - screenWidth / zoomDivisors[zoomLevel] / 2;
        	cursorY = screenHeight / 2 - screenHeight / zoomDivisors[zoomLevel] / 2;
        	response = true;
        }
        // Always repaints, even when already at level 0.
        if (keyCode == KEY_NUM3) {
        	zoomOut(); response = true;
        }
        if (keyCode == KEY_NUM7) {
        	showScaleBar = !showScaleBar;
        	response = true;
        }
        if (keyCode == KEY_NUM9) {
        	showMinimap = !showMinimap;
                response = true;
        }
        if (keyCode == KEY_NUM0) {
        	// Key 0 toggles cursor selection, returning to the mode saved in lastMode.
        	if(mode == 6) {
        		setMode(lastMode);
        	} else {
        		setMode(6);
        	}
        	response = true;
        }
        // Repaint screen
        if (response) {
               repaint();
        }
        System.gc();
    }
    // Change mode, if necessary
    public void setMode(int newMode){
	// Modes other than 0 swap the exit command for cancel; mode 0 swaps them back.
	switch(newMode) {
        	case 0:
        		mode = (byte) newMode;
        		removeCommand(cancelCommand);
        		addCommand(exitCommand);
        		break;
        	case 1:
        		// Asking for mode 1 while in it returns to previousMode.
        		if(mode == 1) {
        			setMode(previousMode);
        		} else {
        			previousMode = mode;
        			mode = (byte) newMode;
        			removeCommand(exitCommand);
        			addCommand(cancelCommand);
        		}
        		break;
        	case 2: case 3: case 4: case 5: case 6:
        		// lastMode only remembers modes other than 1 and 6, so leaving 6 never lands in a
        		// temporary mode.
        		if((mode != 1) && (mode != 6)) {
        			lastMode = mode;
        		}
        		mode = (byte) newMode;
                removeCommand(exitCommand);
                addCommand(cancelCommand);
        	break;
        }
    }
    // Zoom in one level, handle all necessary adjustments
    // upon zoom.
    private void zoomIn(){
      // The cursor is converted at the old scale, so this must come before zoomLevel++. Example:
      // level 0, cursorX 48 moves viewX by 768.
      viewX += fromZoomCoord(cursorX,zoomLevel);
      viewY += fromZoomCoord(cursorY,zoomLevel);
      zoomLevel++;
      // mode is 1 here, so setMode returns to the mode held before the zoom box opened.
      setMode(previousMode);
      // The box is recentred using the new level's divisor; canZoomIn keeps zoomLevel at most 3,
      // so the index stays valid.
      cursorX = screenWidth/2 - screenWidth/zoomDivisors[zoomLevel]/2;
      cursorY = screenHeight/2 - screenHeight/zoomDivisors[zoomLevel]/2;
    }
    // Zoom out one level, keeping the view inside the map.
    private void zoomOut(){
        if(zoomLevel > 0) {
        	// Example from level 2 to 1: viewX moves left by 1 * 128 = 128 while the view widens
        	// from 256 to 512 map pixels, keeping its center.
        	viewX -= zoomDivisors[zoomLevel-1]/2*fromZoomCoord(screenWidth/2,zoomLevel);
        	viewY -= zoomDivisors[zoomLevel-1]/2*fromZoomCoord(screenHeight/2,zoomLevel);
        	zoomLevel--;
                // Clamp after the decrement so the limits use the new, wider view.
                if(viewX < 0) { viewX = 0; }
                if(viewY < 0) { viewY = 0; }
                if(viewX > mapPixelWidth - fromZoomCoord(screenWidth,zoomLevel)) { viewX = mapPixelWidth - fromZoomCoord(screenWidth,zoomLevel); }
                if(viewY > mapPixelHeight - fromZoomCoord(screenHeight,zoomLevel)) { viewY = mapPixelHeight - fromZoomCoord(screenHeight,zoomLevel); }
                // At level 0 a map smaller than the view is pinned to the top left.
                if(zoomLevel == 0) {
                	if(mapPixelWidth < fromZoomCoord(screenWidth,zoomLevel)) {
                		viewX = 0;
                	}
                	if(mapPixelHeight < fromZoomCoord(screenHeight,zoomLevel)) {
                		viewY = 0;
                	}
                }
                // Forces paint to clear and redraw the whole buffer.
                mapDirty = true;
            }
    }
    private boolean canZoomIn(){
    	if(zoomLevel < 3) {
            return true;
        }
        return false;
    }
    /**
     * In mode 0 one press scrolls scrollStep screen pixels (32 at level 1 is 128 map pixels),
     * clamped at the edge. At the edge it returns false, so nothing repaints; moved blocks more
     * scrolling until the next redraw.
     */
    private boolean moveUp(){
    	boolean response = false;
	if((this.mode == 0) && (!moved)) {
            if(viewY != 0) {
            	if((viewY-fromZoomCoord(scrollStep,zoomLevel)) >= 0) {
            		viewY -= fromZoomCoord(scrollStep,zoomLevel);
            	} else {
            		viewY = 0;
            	}
            	response = true;
            	moved = true;
            } else {
                response = false;
            }
        } else if(this.mode == 1) {
	    // The zoom box moves 8 screen pixels and stays inside the screen.
	    if(cursorY-8 >= 0) {
                cursorY -= 8;
                response = true;
            } else {
                response = false;
            }
        } else if(this.mode == 6) {
            // The cross moves 4 pixels. At the screen edge it scrolls the map instead by briefly
            // acting as mode 0.
            if(centerY-4 >= 0) {
                centerY -= 4;
                response = true;
            } else {
                byte temp = this.mode;
                this.mode = 0;
                response = moveUp();
                this.mode = temp;
            }
        }
        return response;
    }
    private boolean moveDown(){
    	boolean response = false;
        if((this.mode == 0) && (!moved)) {
            if(viewY != mapPixelHeight-fromZoomCoord(screenHeight,zoomLevel)) {
            	if((viewY+fromZoomCoord(scrollStep,zoomLevel)) <= mapPixelHeight-fromZoomCoord(screenHeight,zoomLevel)) {
            		viewY += fromZoomCoord(scrollStep,zoomLevel);
            	} else {
            		viewY = mapPixelHeight-fromZoomCoord(screenHeight,zoomLevel);
            	}
            	response = true;
            	moved = true;
            } else {
                response = false;
            }
        } else if(this.mode == 1) {
            // The largest cursorY leaves the box inside the screen, with 1 pixel of slack.
            if(cursorY+8 <= screenHeight-screenHeight/zoomDivisors[zoomLevel]+1) {
                cursorY += 8;
                response = true;
            } else {
                response = false;
            }
        } else if(this.mode == 6) {
            if(centerY+4 <= screenHeight) {
                centerY += 4;
                response = true;
            } else {
                byte temp = this.mode;
                this.mode = 0;
                response = moveDown();
                this.mode = temp;
            }
        }
	return response;
    }
    private boolean moveLeft() {
    	boolean response = false;
	    if((this.mode == 0) && (!moved)) {
            if(viewX != 0) {
                if((viewX-fromZoomCoord(scrollStep,zoomLevel)) >= 0) {
                	viewX -= fromZoomCoord(scrollStep,zoomLevel);
                } else {
                	viewX = 0;
                }
            	response = true;
            	moved = true;
            } else {
                response = false;
            }
        } else if(this.mode == 1) {
            if(cursorX-8 >= 0) {
                cursorX -= 8;
                response = true;
            } else {
                response = false;
            }
        } else if(this.mode == 6) {
            if(centerX-4 >= 0) {
                centerX -= 4;
                response = true;
            } else {
                byte temp = this.mode;
                this.mode = 0;
                response = moveLeft();
                this.mode = temp;
            }
        }
        return response;
    }
    private boolean moveRight() {
    	boolean response = false;
    	if((this.mode == 0) && (!moved)) {
            if(viewX != (mapPixelWidth - fromZoomCoord(screenWidth,zoomLevel))) {
                if((viewX+fromZoomCoord(scrollStep,zoomLevel)) <= (mapPixelWidth - fromZoomCoord(screenWidth,zoomLevel))) {
                	viewX += fromZoomCoord(scrollStep,zoomLevel);
                } else {
                	viewX = mapPixelWidth - fromZoomCoord(screenWidth,zoomLevel);
                }
            	response = true;
            	moved = true;
            } else {
                response = false;
            }
        } else if(this.mode == 1) {
            if(cursorX+8 <= screenWidth-screenWidth/zoomDivisors[zoomLevel]+1) {
                cursorX += 8;
                response = true;
            } else {
                response = false;
            }
        } else if(this.mode == 6) {
            if(centerX+4 <= screenWidth) {
                centerX += 4;
                response = true;
            } else {
                byte temp = this.mode;
                this.mode = 0;
                response = moveRight();
                this.mode = temp;
            }
        }
        return response;
    }
    /**
     * FIRE confirms the zoom box in mode 1, or steps to the next hit in mode 6.
     */
    private boolean confirmAction(){
    	boolean response = false;
	    if(mode == 1) {
            zoomIn();
            response = true;
        } else if(mode == 6) {
            selectionIndex++;
            response = true;
        }
        return response;
    }
    public void fitView(int x1, int y1, int x2, int y2) {
        boolean notFinished = true;
        // alter the view to show the entire object represented by the segments
        // (zooming out stops at level 0)
        while((notFinished) && (zoomLevel > 0)) {
            // The loop stops once the box fits on the screen at this level; otherwise it zooms
            // out until level 0.
            if((toZoomCoord(Math.abs(x2-x1),zoomLevel) <= screenWidth)
            && (toZoomCoord(Math.abs(y2-y1),zoomLevel) <= screenHeight)) {
                notFinished = false;
            } else {
                zoomOut();
            }
        }
        // The view is centred on the middle of the box, then clamped to the map.
        viewX = (x1+x2)/2 - fromZoomCoord(screenWidth,zoomLevel)/2;
        viewY = (y1+y2)/2 - fromZoomCoord(screenHeight,zoomLevel)/2;
        if(viewX > mapPixelWidth-fromZoomCoord(screenWidth,zoomLevel)) { viewX = mapPixelWidth-fromZoomCoord(screenWidth,zoomLevel); }
        if(viewY > mapPixelHeight-fromZoomCoord(screenHeight,zoomLevel)) { viewY = mapPixelHeight-fromZoomCoord(screenHeight,zoomLevel); }
        if(viewX < 0) { viewX = 0; }
        if(viewY < 0) { viewY = 0; }
        mapDirty = true;
    }
    public void ensureVisible(int x1, int y1, int x2, int y2, boolean cropLimit){
    	int bottomLimit = 0;
    	if(cropLimit) {
    		bottomLimit = 22;
    	}
	    // Strict tests: a point exactly on a view edge counts as outside. With cropLimit, 22 map
	    // pixels at the top and bottom also count as outside.
	    if(!(((viewX < x1) && (viewX+fromZoomCoord(screenWidth,zoomLevel) > x1))
            && ((viewX < x2) && (viewX+fromZoomCoord(screenWidth,zoomLevel) > x2))
            && ((viewY+bottomLimit < y1) && (viewY+fromZoomCoord(screenHeight,zoomLevel)-bottomLimit > y1))
            && ((viewY+bottomLimit < y2) && (viewY+fromZoomCoord(screenHeight,zoomLevel)-bottomLimit > y2)))){
            fitView(x1, y1, x2, y2);
        }
    }
    // Return true if two line segments cross
    public boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4){
        // ua and ub say where the crossing lies along each segment, scaled by 100. Both must be in
        // 0..100 for the segments to meet. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denom
        // 100, ua 50 and ub 50, a crossing at the middle of both.
        int denom = (y2-y1)*(x3-x4) - (y3-y4)*(x2-x1);
	    int numa = (y2-y1)*(x3-x1) - (y3-y1)*(x2-x1);
	    int numb = (y3-y1)*(x3-x4) - (y3-y4)*(x3-x1);

		if(denom != 0) {
	        // Integer division truncates toward zero, so a value just under 0, such as -0.9,
	        // becomes 0 and still counts as a hit. A numerator above about 21,474,836 overflows
	        // int when multiplied by 100.
	        int ua = numa*100 / denom;
	        int ub = numb*100 / denom;

	        if((ua <= 100) && (ua >= 0) && (ub >= 0) && (ub <= 100)) {
	            return true;
	        } else {
	            return false;
	        }
	    } else {
	        // Parallel segments give denom 0 and never count as crossing, even when they overlap
	        // on one line.
	        return false;
	    }
    }
    /**
     * selectedObject holds an object id, which drawSelectedLines compares against
     * getSegmentObject.
     */
    public void selectObject(int objectId){
    	zoomToType(objectId, false);
        hasSelection = true;
        selectedObject = objectId;
        selectedEdge = -1;
    }
    public void selectEdge(int objectId){
    	zoomToObject(objectId, false);
        hasSelection = true;
        selectedObject = -1;
        selectedEdge = objectId;
    }
    public void zoomToType(int objectId, boolean cropLimit) {
        // alter the view to show the entire object represented by the segments
        int limitX1 = 20000;
        // 20000 is above any 12-bit coordinate, so the first matching node replaces it.
        int limitY1 = 20000;
        int limitX2 = 0;
        int limitY2 = 0;
        for(int i = 0; i < mapData.segmentCount; i++) {
            if(mapData.getSegmentObject(i) == objectId) {
                if(mapData.getNodeX(mapData.getStartNode(i)) < limitX1) {
                    limitX1 = mapData.getNodeX(mapData.getStartNode(i));
                }
                if(mapData.getNodeY(mapData.getStartNode(i)) < limitY1) {
                    limitY1 = mapData.getNodeY(mapData.getStartNode(i));
                }
                if(mapData.getNodeX(mapData.getStartNode(i)) > limitX2) {
                    limitX2 = mapData.getNodeX(mapData.getStartNode(i));
                }
                if(mapData.getNodeY(mapData.getStartNode(i)) > limitY2) {
                    limitY2 = mapData.getNodeY(mapData.getStartNode(i));
                }
                if(mapData.getNodeX(mapData.getEndNode(i)) < limitX1) {
                    limitX1 = mapData.getNodeX(mapData.getEndNode(i));
                }
                if(mapData.getNodeY(mapData.getEndNode(i)) < limitY1) {
                    limitY1 = mapData.getNodeY(mapData.getEndNode(i));
                }
                if(mapData.getNodeX(mapData.getEndNode(i)) > limitX2) {
                    limitX2 = mapData.getNodeX(mapData.getEndNode(i));
                }
                if(mapData.getNodeY(mapData.getEndNode(i)) > limitY2) {
                    limitY2 = mapData.getNodeY(mapData.getEndNode(i));
                }
            }
        }
        // With no matching segment the box stays 20000 by 0. fitView then zooms to level 0 and the
        // clamps leave the view at 0, 0.
        if(cropLimit){
        	ensureVisible(limitX1, limitY1, limitX2, limitY2, false);
        } else {
        	fitView(limitX1, limitY1, limitX2, limitY2);
        }
    }
    public void zoomToObject(int index, boolean cropLimit) {
        // find extreme x and y values of endpoints
        int limitX1 = mapData.getNodeX(mapData.getStartNode(index));
        int limitY1 = mapData.getNodeY(mapData.getStartNode(index));
        int limitX2 = mapData.getNodeX(mapData.getEndNode(index));
        int limitY2 = mapData.getNodeY(mapData.getEndNode(index));
        // Only the two end nodes set the box; intermediate points are not included.
        if(cropLimit){
        	ensureVisible(limitX1, limitY1, limitX2, limitY2, true);
        } else {
        	fitView(limitX1, limitY1, limitX2, limitY2);
        }
    }
}
