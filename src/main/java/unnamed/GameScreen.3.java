package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable
{

    private Object lock;
    private static long expBonus[];
    private static long deadlines[];
    private static BitmapFont commonGraphics;
    private static BitmapFont barSprites2;
    public static BitmapFont barSprites;
    public static BitmapFont cursorSprite;
    public static BitmapFont frameSprites;
    public static BitmapFont footerMenu;
    public static BitmapFont helpMenu;
    private int flagBits;
    private Object attachment;
    private byte assetBytes[];
    private int barHeight;
    private char hudTextLines[][];
    private int fontHeight;
    private int bottomLimit;
    private int layoutWidths[];
    private int colOffsets[];
    private int gridCells[][];
    private int cellSizes[];
    private int cursor;
    private int cursorRow;
    private int columnCount2;
    private int cursorCol2;
    private int focusIndex3;
    private int subState;
    private int boardTop;
    private int animFrame;
    private Image backgroundImage;
    private short indexTable[];
    private char helpLines[][];
    private int lineIndex;
    private int lineHeight;
    private BitmapFont activeDialog;
    private char dialogLabels[][];
    private int dialogX;
    private byte cacheBytes[];
    private int labelIndex;
    private int fieldWidth;
    public BitmapFont textFont;
    public String appName;
    public char bodyLines[][];
    public boolean gameOver;
    public boolean achievedFlags[];
    public int attack;
    public int extraCount;
    public int flashTimer;
    public int columnOrder[];
    public BitmapFont backMenu;
    public char cancelLabel[];
    public int counter;
    public Image licensorImage;
    public Image iconImage;
    public boolean debugMode;
    public boolean bonusFlag;
    public int bestScore2;
    public int contentTop;
    public char hintLine[];
    public int fadeOffset;
    public String labels[];
    public int bestScore3;
    public BitmapFont currentMenu;
    public int currentState;
    public int bottomHeight;
    public int focusIndex;
    public boolean inPass;
    public boolean extraMode;
    public int bonus;
    public int altScore;
    public int gameMode;
    public char currentTitle[];
    public char cachedChars[];
    public BitmapFont infoFont;

    public final void paint(Graphics graphics)
    {
        // All drawing happens while holding lock, so the paint pass never overlaps other code that
        // synchronizes on the same object and changes the fields read here.
        synchronized(lock)
        {
            try
            {
                // When gameOver is set, this pass only clears the screen to white and then resets
                // the flag, so the game-over state lasts for exactly one painted frame.
                if(!gameOver)
                {
                    // The value from peekValue picks which screen group draws. Unlisted values
                    // draw nothing here, though the name overlay and the HUD lines below still
                    // draw.
                    int eventType = peekValue();
                    screens:
                    switch(eventType)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    {
                        // Event 1 draws on white with an optional centred background image. Events
                        // 2, 3 and 8 to 10 use a solid tan fill with footer frame 3 centred on the
                        // screen.
                        if(eventType == 1)
                        {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            if(backgroundImage != null)
                                graphics.drawImage(backgroundImage, 176, 208, 3);
                        } else
                        {
                            graphics.setColor(0xe9cb9a);
                            graphics.fillRect(0, 0, 352, 416);
                            footerMenu.drawFrame(graphics, 3, -1, 176, 208);
                        }
                        int progress = computeProgress();
                        // 0xfffff000 is the marker for no progress. In that case neither the
                        // caption nor the bar is drawn.
                        if(progress != 0xfffff000)
                        {
                            // The caption comes from line 0 and is horizontally centred. It sits
                            // with its bottom left anchor (0x14) just above the bar outline at y
                            // 354.
                            if(eventType != 1)
                            {
                                char cs[] = getCharLine(0);
                                graphics.setColor(0);
                                textFont.drawChars(graphics, cs, 0, cs.length, 176 - (textFont.charsWidth(cs, 0, cs.length) >> 1), 353 - textFont.getHeight(), 0x14);
                            }
                            // progress bar
                            graphics.setColor(0);
                            graphics.drawRect(52, 354, 246, 16);
                            graphics.setColor(0xab0009);
                            // progress is 20.12 fixed point, and 0xf3000 is 243 in that format.
                            // For example, progress 0x800 (one half) gives 0x79800 >> 12 = 121
                            // pixels, and full progress 0x1000 fills all 243 pixels inside the 246
                            // wide outline.
                            graphics.fillRect(54, 356, multiplyFixed(0xf3000, progress) >> 12, 13);
                        }
                        break;
                    }

                    case 4:
                    case 5:
                    case 11:
                    {
                        int rightMargin = 0;
                        BitmapFont menu = currentMenu;
                        int state = currentState;
                        graphics.setClip(0, 0, 352, 416);
                        int type = menu.getType();
                        int flags = menu.getFlags();
                        int bottom = getFrameHeight();
                        int leftMargin = 0;
                        if(footerMenu != null)
                        {
                            // With a footer present, the bottom reserve is the height of footer
                            // frame 2 rather than getFrameHeight.
                            bottom = footerMenu.getFrame(2)[3];
                            if(frameSprites != null)
                            {
                                // The left margin is frame 9's width less 20, while the right
                                // margin uses frame 10's full width. This only applies when
                                // frameSprites exists, so the same frame sizes in case 6 feed a
                                // different left margin there.
                                leftMargin = frameSprites.getFrame(9)[2] - 20;
                                rightMargin = frameSprites.getFrame(10)[2];
                            }
                        }
                        // This default bar size is used when barSprites is null. Otherwise frame
                        // 1's height replaces it.
                        int barSize = 416 - getFrameHeight();
                        if(barSprites != null)
                            barSize = barSprites.getFrame(1)[3];
                        // footerMenu is read here without a null check, although the lines above
                        // test it. A null footer throws here, and the outer catch then skips the
                        // rest of the screen.
                        int arrowHeight = footerMenu.getFrame(0)[3];
                        boolean atTop;
                        // The arrow flags are inverted so that true means the scroll arrow on that
                        // side is suppressed.
                        if(canScrollUp())
                            atTop = false;
                        else
                            atTop = true;
                        boolean atBottom;
                        if(canScrollDown())
                            atBottom = false;
                        else
                            atBottom = true;
                        switch(type)
                        {
                        case 1:
                        case 4:
                        case 8:
                        case 512:
                        {
                            // Flag 32768 suppresses the background, so the menu draws over
                            // whatever is already on screen.
                            if(!hasFlag(32768, flags))
                                drawBackground(graphics);
                            int areaBottom = 416 - bottom;
                            int y = (areaBottom - barSize) + 37;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(hasFlag(1024, flags))
                                    style = 0;
                                else
                                    style = 128;
                                if(state == 1)
                                {
                                    // In state 1 the title moves down 20 pixels, and counter, the
                                    // list height, is recomputed to fill the space down to 7
                                    // pixels above the bottom reserve. This is a side effect that
                                    // the following cases and frames read.
                                    y += 20;
                                    counter = (areaBottom - 7) - y;
                                }
                                graphics.setColor(4137734);
                                for(int line = 0; line < menu.getTitle().length; line++)
                                {
                                    textFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, y, 17 | style);
                                    y += 1 + textFont.getHeight();
                                }

                            }
                            if(state != 1)
                            {
                                // Outside state 1, half of the space left over after the list and
                                // its two arrow rows is added, which vertically centres the list
                                // below the title.
                                int spare = (((areaBottom - 7) - y) - 0) - (counter + 0 + (arrowHeight << 1));
                                y += spare >> 1;
                            } else
                            {
                                // In state 1 the arrows take no space, so the list starts right
                                // below the title.
                                arrowHeight = 0;
                                counter = (areaBottom - 7) - y;
                            }
                            if(menu.getPages() != null)
                            {
                                int listTop = y + arrowHeight + 0;
                                // The clip limits list painting to counter pixels. It is not reset
                                // before drawTileRect and drawHeader, so those draw through this
                                // clip.
                                graphics.setClip(0, listTop, 352, counter);
                                paintList(graphics, menu, listTop, counter);
                            }
                            int listHeight = counter;
                            // This is the average height per row, with 1 pixel of spacing per row
                            // taken off. When it is smaller than a text line, the rows cannot fit
                            // and the tiled frame is drawn. getRowCount must not be 0, or this
                            // integer division throws.
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < textFont.getHeight())
                            {
                                // Type 128 never reaches this case, so this test is always true
                                // here and both arrows are always suppressed.
                                if(type != 128)
                                {
                                    atTop = true;
                                    atBottom = true;
                                }
                                drawTileRect(graphics, 176, y, arrowHeight, listHeight, atTop, atBottom);
                            }
                            if(hasFlag(8192, flags))
                            {
                                graphics.setColor(0);
                                // Flag 8192 adds body text one line below the end of the list.
                                int bodyY = y + (counter + 1 + textFont.getHeight());
                                drawLines(graphics, bodyLines, 0, bodyLines.length, textFont, 176, bodyY, 1, 0x111);
                            }
                            break;
                        }

                        case 2:
                        case 256:
                        {
                            int y = 10;
                            // Flag 0x10000 selects the full-screen look. It sets the margins to
                            // zero and lays the list out against the bottom bar rather than under
                            // the title.
                            if(hasFlag(0x10000, flags))
                            {
                                rightMargin = 0;
                                leftMargin = 0;
                                drawBackground(graphics);
                            } else
                            {
                                drawFrame(graphics);
                            }
                            graphics.setColor(0);
                            char cs[][] = menu.getTitle();
                            if(cs != null)
                            {
                                int style;
                                // Style 384 applies unless flag 1024 is set, which draws the title
                                // plainly.
                                if(!hasFlag(1024, flags))
                                    style = 384;
                                else
                                    style = 0;
                                for(int line = 0; line < cs.length; line++)
                                {
                                    textFont.drawChars(graphics, cs[line], 0, cs[line].length, leftMargin + (352 - leftMargin - rightMargin >> 1), y, 17 | style);
                                    y += 1 + textFont.getHeight();
                                }

                            }
                            // Only getSecondaryStat lines are drawn, and never more than page 0
                            // holds. Drawing starts from the first line given by getPrimaryStat.
                            int min = Math.min(menu.getPages()[0].length, getSecondaryStat());
                            int listHeight = counter;
                            int listY;
                            int offset;
                            if(!hasFlag(0x10000, flags))
                            {
                                // In the framed look, the list is placed half its height below the
                                // title plus one arrow row, and drawLines then adds 4 pixels.
                                listY = y + (listHeight >> 1) + arrowHeight + 0;
                                offset = 4;
                            } else
                            {
                                offset = barSize >> 1;
                                listY = (416 - bottom) - barSize;
                            }
                            int first = getPrimaryStat();
                            graphics.setClip(0, y + arrowHeight + 0 + 4, 352, listHeight);
                            int lineY = listY + offset;
                            int end = first + min;
                            if(type != 256)
                            {
                                // Both branches pass the same x, so types 2 and 256 currently
                                // differ only in which branch runs.
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            } else
                            {
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, leftMargin + (352 - leftMargin - rightMargin >> 1) + 0, lineY, 1, 3);
                            }
                            drawTileRect(graphics, leftMargin + (352 - leftMargin - rightMargin >> 1), y + 4, arrowHeight, listHeight, atTop, atBottom);
                            break;
                        }

                        case 16:
                        case 32:
                        {
                            Image splash;
                            if(type == 32)
                            {
                                // The licensor image is loaded again on every paint of type 32,
                                // and the result is kept in licensorImage.
                                licensorImage = createImageFromPath("/licensor.png");
                                splash = licensorImage;
                            } else
                            {
                                splash = null;
                            }
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            if(splash != null)
                                graphics.drawImage(splash, 176, 208, 3);
                            if(debugMode)
                            {
                                graphics.setColor(0);
                                // The debug text is bottom aligned. Its top is the screen height
                                // minus one text height per line on page 0, and the 1 pixel line
                                // gap is not counted.
                                int top = (416 - textFont.getHeight() * menu.getPages()[0].length) + 0;
                                int first = getPrimaryStat();
                                int end = first + getSecondaryStat();
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, 176, top, 1, 0x11);
                            }
                            // Splash screens leave the whole outer switch, so no header is drawn
                            // over them.
                            break screens;
                        }

                        case 64:
                            // The background is drawn and then covered completely by the white
                            // fill that follows, so only the icon and the debug text stay visible.
                            if(!hasFlag(32768, flags))
                                drawBackground(graphics);
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 352, 416);
                            graphics.drawImage(iconImage, 176, 208, 3);
                            if(debugMode)
                            {
                                graphics.setColor(0);
                                int top = (416 - textFont.getHeight() * menu.getPages()[0].length) + 0;
                                int first = getPrimaryStat();
                                int end = first + getSecondaryStat();
                                for(int line = 0; line < menu.getPages()[0].length; line++)
                                {
                                    int width = textFont.charsWidth(menu.getPages()[0][line], 0, menu.getPages()[0][line].length);
                                    // In debug mode, each line gets a bar as wide as its text,
                                    // horizontally centred. The bars are placed 1 + text height
                                    // apart.
                                    drawTextBar(graphics, barSprites, width, (352 - width) / 2, top + line * (1 + textFont.getHeight()), false, false, false);
                                }

                                drawLines(graphics, menu.getPages()[0], first, end, textFont, 176, top, 1, 0x11);
                            }
                            break screens;

                        case 128:
                        {
                            // The total height of the title, the list and its two arrow rows, used
                            // to spread the free space evenly.
                            int contentHeight = (textFont.getHeight() + 1) * menu.getTitle().length + counter + 0 + (arrowHeight << 1);
                            int gapCount = 2;
                            if(hasFlag(8192, flags))
                            {
                                contentHeight += bodyLines.length * (textFont.getHeight() + 1);
                                // The body text adds one more block, so the free space is divided
                                // among one more gap.
                                gapCount = 2 + 1;
                            }
                            // free space split evenly between the blocks
                            int gap = (416 - bottom - contentHeight) / (gapCount + 1);
                            if(!hasFlag(32768, flags))
                                drawFrame(graphics);
                            int y;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(hasFlag(1024, flags))
                                    style = 0;
                                else
                                    style = 128;
                                if(state == 1)
                                {
                                    y = gap + 20;
                                    // Here too state 1 moves the title down 20 pixels and lets
                                    // counter grow to fill the space down to 7 pixels above the
                                    // bottom reserve.
                                    counter = (416 - bottom - 7) - y;
                                } else
                                {
                                    y = gap;
                                }
                                graphics.setColor(4137734);
                                for(int line = 0; line < menu.getTitle().length; line++)
                                {
                                    textFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, y, 17 | style);
                                    y += 1 + textFont.getHeight();
                                }

                            } else
                            {
                                y = gap;
                            }
                            int listY = y + gap;
                            if(menu.getPages() != null)
                            {
                                int listTop = listY + arrowHeight + 0;
                                graphics.setClip(0, listTop, 352, counter);
                                paintList(graphics, menu, listTop, counter);
                            }
                            int listHeight = counter;
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < textFont.getHeight())
                            {
                                // The guard is always false inside case 128, so the arrow flags
                                // from canScrollUp and canScrollDown remain in effect.
                                if(type != 128)
                                {
                                    atTop = true;
                                    atBottom = true;
                                }
                                drawTileRect(graphics, 176, listY, arrowHeight, listHeight, atTop, atBottom);
                            }
                            if(hasFlag(8192, flags))
                            {
                                graphics.setColor(0);
                                int bodyY = listY + (counter + 1 + arrowHeight) + gap;
                                drawLines(graphics, bodyLines, 0, bodyLines.length, textFont, 176, bodyY, 1, 0x111);
                            }
                            break;
                        }

                        default:
                            break screens;
                        }
                        // All menu layouts that do not leave through break screens finish with the
                        // same header.
                        drawHeader(graphics, currentTitle, cachedChars);
                        break;
                    }

                    case 6:
                    {
                        BitmapFont menu = currentMenu;
                        graphics.setClip(0, 0, 352, 416);
                        int type = menu.getType();
                        int flags = menu.getFlags();
                        int leftMargin = 0;
                        int bottom = getFrameHeight();
                        int rightMargin = 0;
                        if(frameSprites != null)
                        {
                            leftMargin = frameSprites.getFrame(9)[2] - 20;
                            rightMargin = frameSprites.getFrame(10)[2];
                        }
                        // boxTop vertically centres a box of height barHeight in the area above
                        // the bottom reserve. Only the debug text of type 64 uses it.
                        int boxTop = (416 - bottom - barHeight) >> 1;
                        int arrowHeight = footerMenu.getFrame(0)[3];
                        boolean atTop;
                        boolean atBottom;
                        int listHeight;
                        int y;
                        int x;
                        switch(type)
                        {
                        case 1:
                        case 4:
                        case 8:
                        case 128:
                        {
                            int top = (416 - bottom - barHeight) >> 1;
                            // inPass is set before drawScene. The flag is never cleared here, so
                            // other code presumably reads it to tell a dialog over the scene from
                            // a full scene.
                            inPass = true;
                            drawScene(graphics);
                            // The box width is the two corner widths plus a 20 pixel middle.
                            // Because it is drawn at left + boxWidth, the right corners extend
                            // past boxWidth.
                            int boxWidth = cursorSprite.getFrame(3)[2] + cursorSprite.getFrame(7)[2] + 20;
                            int left = (352 - boxWidth) >> 1;
                            int boxHeight = barHeight;
                            int topEdge = cursorSprite.getFrame(3)[3];
                            int bottomEdge = cursorSprite.getFrame(4)[3];
                            int tileWidth = cursorSprite.getFrame(8)[2];
                            int tileHeight = cursorSprite.getFrame(12)[3];
                            // box corners, then the top and bottom edges, then the sides
                            cursorSprite.drawFrame(graphics, 3, -1, left, top);
                            cursorSprite.drawFrame(graphics, 7, -1, left + boxWidth, top);
                            cursorSprite.drawFrame(graphics, 4, -1, left, top + boxHeight);
                            cursorSprite.drawFrame(graphics, 9, -1, left + boxWidth, top + boxHeight);
                            int cornerWidth = cursorSprite.getFrame(3)[2];
                            // The top and bottom edge tiles are clipped to the 20 pixel middle.
                            // Enough columns are drawn to cover it: 19 / tileWidth + 1, which is 2
                            // when tiles are 10 wide. A tile width of 0 throws here.
                            graphics.setClip(left + cornerWidth, 0, 20, 416);
                            int columns = (19 / tileWidth) + 1;
                            for(int col = 0; col < columns; col++)
                            {
                                int tileX = left + cornerWidth + tileWidth * col;
                                cursorSprite.drawFrame(graphics, 8, -1, tileX, top);
                                cursorSprite.drawFrame(graphics, 10, -1, tileX, top + boxHeight);
                            }

                            graphics.setClip(0, 0, 352, 416);
                            cursorSprite.drawFrame(graphics, 5, -1, left, top);
                            cursorSprite.drawFrame(graphics, 11, -1, left, top + boxHeight);
                            cursorSprite.drawFrame(graphics, 6, -1, left + boxWidth, top);
                            cursorSprite.drawFrame(graphics, 14, -1, left + boxWidth, top + boxHeight);
                            int cornerHeight = cursorSprite.getFrame(5)[3];
                            // The side tiles are clipped to a band 120 pixels tall below the
                            // corner, so rows = 119 / tileHeight + 1 covers it. The band does not
                            // follow barHeight.
                            graphics.setClip(0, top + cornerHeight, 352, 120);
                            int rows = (119 / tileHeight) + 1;
                            for(int row = 0; row < rows; row++)
                            {
                                int tileY = top + cornerHeight + tileHeight * row;
                                cursorSprite.drawFrame(graphics, 12, -1, left, tileY);
                                cursorSprite.drawFrame(graphics, 13, -1, left + boxWidth, tileY);
                            }

                            graphics.setClip(0, 0, 352, 416);
                            graphics.setColor(14928549);
                            // The interior fill sits between the top and bottom edge heights, and
                            // it is drawn after the frame pieces, so it covers their inner parts.
                            graphics.fillRect(left, top + topEdge, boxWidth, (boxHeight - bottomEdge) - topEdge);
                            int textY = top + fontHeight;
                            if(menu.getTitle() != null)
                            {
                                graphics.setColor(0);
                                int style;
                                if(!hasFlag(1024, flags))
                                    style = 128;
                                else
                                    style = 0;
                                int line = 0;
                                graphics.setColor(4137734);
                                for(; line < menu.getTitle().length; line++)
                                {
                                    textFont.drawChars(graphics, menu.getTitle()[line], 0, menu.getTitle()[line].length, 176, textY, 17 | style);
                                    textY += 1 + textFont.getHeight();
                                }

                            }
                            // The list is centred in the space left between the title and the
                            // bottom of the box, after bottomLimit, the list and its two arrow
                            // rows are taken off. The shift binds after the subtractions, so the
                            // whole difference is halved.
                            y = textY + (top + barHeight - textY - bottomLimit - counter - (arrowHeight << 1) - 0 >> 1);
                            if(menu.getPages() != null)
                                paintList(graphics, menu, y + arrowHeight + 0, counter);
                            if(hasFlag(8192, flags))
                            {
                                graphics.setColor(0);
                                y += counter + 1;
                                drawLines(graphics, bodyLines, 0, bodyLines.length, textFont, 176, y + 0, 1, 0x111);
                            }
                            listHeight = counter;
                            // Here the tiled frame is always drawn with both arrows suppressed
                            // whenever the rows do not fit.
                            if((listHeight - menu.getRowCount() * 1) / menu.getRowCount() < textFont.getHeight())
                            {
                                x = 176;
                                atTop = true;
                                atBottom = true;
                                drawTileRect(graphics, x, y, arrowHeight, listHeight, atTop, atBottom);
                            }
                            break;
                        }

                        case 2:
                        case 256:
                        {
                            drawFrame(graphics);
                            graphics.setColor(0);
                            char cs[][] = menu.getTitle();
                            int textY = 10;
                            if(cs != null)
                            {
                                int style;
                                if(!hasFlag(1024, flags))
                                    style = 384;
                                else
                                    style = 0;
                                for(int line = 0; line < cs.length; line++)
                                {
                                    textFont.drawChars(graphics, cs[line], 0, cs[line].length, leftMargin + (352 - leftMargin - rightMargin >> 1), textY, 17 | style);
                                    textY += 1 + textFont.getHeight();
                                }

                            }
                            if(canScrollUp())
                                atTop = false;
                            else
                                atTop = true;
                            if(canScrollDown())
                                atBottom = false;
                            else
                                atBottom = true;
                            int min = Math.min(menu.getPages()[0].length, getSecondaryStat());
                            listHeight = counter;
                            int offset;
                            int listY;
                            if(!hasFlag(0x10000, flags))
                            {
                                offset = 4;
                                // Case 6 uses barHeight instead of barSize for the full-screen
                                // offset, and keeps the list right below the title.
                                listY = textY + listHeight / 2 + arrowHeight + 0;
                            } else
                            {
                                offset = barHeight >> 1;
                                listY = textY;
                            }
                            int first = getPrimaryStat();
                            int end = first + min;
                            int lineY = listY + offset;
                            if(type != 256)
                            {
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, leftMargin + (352 - leftMargin - rightMargin >> 1), lineY, 1, 3);
                            } else
                            {
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, leftMargin + (352 - leftMargin - rightMargin >> 1) + 0, lineY, 1, 3);
                            }
                            y = textY + 4;
                            x = leftMargin + (352 - leftMargin - rightMargin >> 1);
                            drawTileRect(graphics, x, y, arrowHeight, listHeight, atTop, atBottom);
                            break;
                        }

                        case 64:
                            if(debugMode)
                            {
                                graphics.setColor(0);
                                int first = getPrimaryStat();
                                int end = first + getSecondaryStat();
                                // The precedence gives (416 + boxTop) >> 1, which is halfway
                                // between the box top and the bottom of the screen.
                                drawLines(graphics, menu.getPages()[0], first, end, textFont, 176, 416 + boxTop >> 1, 1, 0x11);
                            }
                            break screens;

                        // This is the game board drawn as a paused overlay. The scene is drawn
                        // without its timer in extra mode. Then cursor frame 23 is stamped every 2
                        // pixels down the play area to shade it.
                        case 131072:
                            inPass = true;
                            drawOverlay(graphics);
                            drawTiles(graphics, false);
                            drawInfo(graphics);
                            graphics.setClip(0, 0, 352, 416);
                            drawStatsPanel(graphics, extraMode);
                            if(!extraMode)
                                paintTimer(graphics);
                            drawFooter(graphics);
                            if(cursorSprite != null)
                            {
                                for(int lineY = 0; lineY < 416 - getFrameHeight(); lineY += 2)
                                    cursorSprite.drawFrame(graphics, 23, -1, 0, lineY);

                            }
                            break;

                        default:
                            break screens;
                        }
                        drawHeader(graphics, currentTitle, cachedChars);
                        break;
                    }

                    case 7:
                        try
                        {
                            // In case 7 the sub-screen is chosen by focusIndex. Exceptions are
                            // caught and logged so a failure in one dialog leaves the frame partly
                            // drawn but does not stop the HUD pass below.
                            int state = focusIndex;
                            switch(state)
                            {
                            case 0:
                            case 5:
                                inPass = true;
                                drawScene(graphics);
                                drawWrapped(graphics, dialogLabels, (int)getTimeValue(4), dialogX);
                                break;

                            case 1:
                            case 2:
                            case 3:
                            case 13:
                            case 15:
                            {
                                drawFrame(graphics);
                                int y = frameSprites.getFrame(7)[3] + 0;
                                if(state == 3)
                                {
                                    int pageNo = 0;
                                    // The level is shown as page number plus level within the
                                    // page. The sizes of all earlier pages, read from getShortAt,
                                    // are subtracted from the base level, and both numbers become
                                    // 1-based for display.
                                    int page = getPageIndex(getBaseLevel());
                                    char params[][] = new char[2][];
                                    params[0] = Integer.toString(page + 1).toCharArray();
                                    int levelInPage = getBaseLevel();
                                    for(; pageNo < page; pageNo++)
                                    {
                                        levelInPage -= getShortAt(pageNo);
                                    }

                                    params[1] = Integer.toString(levelInPage + 1).toCharArray();
                                    char lines[][] = wrapText(activeDialog, getCharLine(103), 332, params);
                                    drawLines(graphics, lines, 0, lines.length, activeDialog, 176, y, 2, 0x11);
                                    y += activeDialog.getHeight();
                                }
                                int frame = -1;
                                switch(state)
                                {
                                case 1:
                                    // The frame numbers depend on the page: state 1 uses 15 +
                                    // page, and state 2 uses 12 + page. The number of pages must
                                    // match the frames in frameSprites.
                                    frame = 15 + getPageIndex(getBaseLevel());
                                    break;

                                case 2:
                                    frame = 12 + getPageIndex(getBaseLevel());
                                    break;

                                case 3:
                                    if(getPhase() == 1)
                                    {
                                        frame = 18;
                                        break;
                                    }
                                    // A level with no items falls back to the page frame.
                                    // Otherwise frame 19 is drawn. Phase 1 takes precedence over
                                    // both.
                                    if(getItemCount(getBaseLevel()) == 0)
                                        frame = 15 + getPageIndex(getBaseLevel());
                                    else
                                        frame = 19;
                                    break;

                                case 13:
                                {
                                    int lastPage = getPageIndex(getBaseLevel() - 1);
                                    // After the last page, frame 21 or 20 is chosen by animFrame.
                                    // Otherwise the frame for the page of the previous level is
                                    // shown.
                                    if(lastPage >= indexTable.length - 1)
                                        if(animFrame != 0)
                                            frame = 21;
                                        else
                                            frame = 20;
                                    else
                                        frame = 15 + lastPage;
                                    break;
                                }

                                default:
                                    break;
                                }
                                if(frame != -1)
                                {
                                    int rect[] = frameSprites.getFrame(frame);
                                    // The frame is placed by its own y offset, so its top lands at
                                    // y. y then moves below it.
                                    frameSprites.drawFrame(graphics, frame, -1, 176, y - rect[1]);
                                    y += rect[3];
                                }
                                int rightMargin = 0;
                                int leftMargin = 0;
                                // startY centres the help text vertically between the picture and
                                // the bottom reserve. frameSprites is dereferenced here, so the
                                // null check that follows cannot help.
                                int startY = y + 2 + ((416 - y - getFrameHeight() - frameSprites.getFrame(8)[3]) >> 1);
                                if(frameSprites != null)
                                {
                                    leftMargin = frameSprites.getFrame(9)[2];
                                    rightMargin = frameSprites.getFrame(10)[2];
                                }
                                // Only lineHeight lines, starting at lineIndex, are drawn. The 15
                                // pixel shift left offsets the text within the margins.
                                drawLines(graphics, helpLines, lineIndex, lineIndex + lineHeight, activeDialog, (leftMargin + (352 - leftMargin - rightMargin >> 1)) - 15, startY, 2, 3);
                                // The arrows show only when lines remain above or below the
                                // visible window. Each sits half a window's height from startY.
                                boolean upArrow = lineIndex > 0;
                                boolean downArrow = lineIndex + lineHeight < helpLines.length;
                                int rowHeight = activeDialog.getHeight() + 2;
                                if(upArrow)
                                {
                                    int arrowY = startY - (rowHeight * lineHeight >> 1);
                                    footerMenu.drawFrame(graphics, 0, -1, 176, arrowY);
                                }
                                if(downArrow)
                                {
                                    int arrowY = startY + (rowHeight * lineHeight >> 1);
                                    footerMenu.drawFrame(graphics, 1, -1, 176, arrowY);
                                }
                                drawHeader(graphics, currentTitle, cachedChars);
                                break;
                            }

                            case 6:
                                if(bonusFlag)
                                    drawScene(graphics);
                                drawWrapped(graphics, wrapText(textFont, getCharLine(labelIndex), 332, (char[][])null), (int)getTimeValue(4), -1);
                                break;

                            case 7:
                                drawScene(graphics);
                                drawHeader(graphics, currentTitle, cachedChars);
                                break;

                            case 8:
                            case 9:
                            {
                                // cursor is 1-based in this formula. cursor 0 indexes cellSizes at
                                // -1 and throws, and the catch below then logs it.
                                String s1 = ("" + new String(getCharLine(68 + cellSizes[cursor - 1]))) + "\n" + new String(getCharLine(34 + cellSizes[cursor - 1])) + "\n" + new String(getCharLine(85));
                                char params[][] = { Integer.toString(layoutWidths[cellSizes[cursor - 1]]).toCharArray() };
                                char[][] wrapText = wrapText(textFont, s1.toCharArray(), 332, params);
                                drawScene(graphics);
                                drawWrapped(graphics, wrapText, (int)getTimeValue(4), 34 + contentTop);
                                break;
                            }

                            case 10:
                            {
                                char[][] params = null;
                                String s1;
                                // flashTimer is 1-based. Values past achievedFlags switch to a
                                // fixed message with no parameters and no icon (iconY -1).
                                if((flashTimer - 1) < achievedFlags.length)
                                {
                                    String s2 = (new String(getCharLine(68 + (flashTimer - 1))) + "\n" + new String(getCharLine(34 + (flashTimer - 1))) + "\n");
                                    s1 = s2 + new String(getCharLine(85));
                                    params = new char[1][];
                                    params[0] = Integer.toString(layoutWidths[flashTimer - 1]).toCharArray();
                                } else
                                {
                                    s1 = new String(getCharLine(131307));
                                }
                                char[][] wrapText2 = wrapText(textFont, s1.toCharArray(), 332, params);
                                drawScene(graphics);
                                int time = (int)getTimeValue(4);
                                int iconY;
                                if((flashTimer - 1) < achievedFlags.length)
                                    iconY = 34 + contentTop;
                                else
                                    iconY = -1;
                                drawWrapped(graphics, wrapText2, time, iconY);
                                break;
                            }

                            case 11:
                            case 12:
                            {
                                char[][] params = null;
                                String s1;
                                int iconY;
                                if(state == 11)
                                {
                                    iconY = 44 + contentTop;
                                    // The score shown is bonus in mode 2 and altScore otherwise.
                                    // The extra line 102 appears only in modes 0 and 2.
                                    boolean stage = gameMode == 2 || gameMode == 0;
                                    int score = bonus;
                                    if(gameMode != 2)
                                        score = altScore;
                                    params = new char[1][];
                                    params[0] = Integer.toString(score).toCharArray();
                                    s1 = new String(getCharLine(131308)) + "\n" + new String(getCharLine(131309)) + "\n" + (stage ? new String(getCharLine(102)) : "");
                                } else
                                {
                                    iconY = 39 + contentTop;
                                    s1 = new String(getCharLine(131310)) + "\n" + new String(getCharLine(131311));
                                }
                                char[][] wrapText3 = wrapText(textFont, s1.toCharArray(), 332, params);
                                drawScene(graphics);
                                drawWrapped(graphics, wrapText3, (int)getTimeValue(4), iconY);
                                break;
                            }

                            case 14:
                                drawScene(graphics);
                                switch(subState)
                                {
                                case 0:
                                {
                                    BitmapFont font = textFont;
                                    char cs[] = currentTitle;
                                    drawHeader(graphics, cs, cachedChars);
                                    int tileHeight = cursorSprite.getFrame(1)[3];
                                    int leftWidth = cursorSprite.getFrame(1)[2];
                                    int rightWidth = cursorSprite.getFrame(2)[2];
                                    // One row per reached page. Rows whose columnOrder is -1 stay
                                    // null, and paintLabel is given that null name.
                                    char names[][] = new char[getPageIndex(getBaseLevel()) + 1][];
                                    for(int row = 0; row < names.length; row++)
                                        if(columnOrder[row] != -1)
                                            names[row] = getCharLine(29 + row);

                                    // The panel holds the name rows plus two lines, for the score
                                    // and the back label, and 2 pixels more, and it is anchored
                                    // just above the bottom reserve.
                                    int panelHeight = (names.length + 2) * font.getHeight() + 2;
                                    int panelTop = (416 - getFrameHeight()) - panelHeight;
                                    int fillHeight = panelHeight;
                                    graphics.setColor(14928549);
                                    graphics.fillRect(leftWidth + 0, panelTop, fieldWidth, fillHeight + getFrameHeight());
                                    drawRowMarker(graphics, 0, panelTop);
                                    graphics.setClip(0, panelTop, 352, fillHeight + getFrameHeight());
                                    // The side tiles are repeated downward from panelTop to the
                                    // bottom of the screen. The clip keeps them inside the panel
                                    // and footer area.
                                    for(; panelTop < 416; panelTop += tileHeight)
                                    {
                                        cursorSprite.drawFrame(graphics, 1, -1, 0, panelTop);
                                        cursorSprite.drawFrame(graphics, 2, -1, fieldWidth + leftWidth + 0, panelTop);
                                    }

                                    graphics.setClip(0, 0, 352, 416);
                                    int rowY = 416 - getFrameHeight();
                                    int rowX = leftWidth + 0;
                                    int rowHeight = font.getHeight();
                                    char label[] = getCharLine(17);
                                    // focusIndex3 -1 selects the bottom label, and values 0 and up
                                    // select name rows. Rows are drawn upward from just above that
                                    // label.
                                    boolean focus = -1 == focusIndex3;
                                    int row = 0;
                                    paintLabel(graphics, rowX, rowY, rowHeight, label, 0, focus, false);
                                    int y = rowY - font.getHeight();
                                    while(row < names.length)
                                    {
                                        int height = font.getHeight();
                                        char name[] = names[row];
                                        int icon = 0;
                                        int x = leftWidth + 0;
                                        // columnOrder values 0 to 2 pick icons 3, 6 and 9. Any
                                        // other value draws no icon.
                                        switch(columnOrder[row])
                                        {
                                        case 0:
                                            icon = 3;
                                            break;

                                        case 1:
                                            icon = 6;
                                            break;

                                        case 2:
                                            icon = 9;
                                            break;

                                        default:
                                            break;
                                        }
                                        boolean selected = row == focusIndex3;
                                        row++;
                                        paintLabel(graphics, x, y, height, name, icon, selected, true);
                                        y -= font.getHeight();
                                    }

                                    BitmapFont font2 = textFont;
                                    int capHeight = cursorSprite.getFrame(20)[3];
                                    char params[][] = { Integer.toString(bestScore2).toCharArray() };
                                    char[][] scoreLines = wrapText(font2, getCharLine(33), 352, params);
                                    int textWidth = font2.charsWidth(scoreLines[0], 0, scoreLines[0].length);
                                    long time = getTimeValue(11);
                                    int bounce = 0;
                                    // For the first second of timer 11, the score jumps by ±2
                                    // pixels every 50 ms.
                                    if(time < 1000L)
                                        if(time % 100L < 50L)
                                            bounce = -2;
                                        else
                                            bounce = 2;
                                    int iconWidth = barSprites2.getFrame(8)[2];
                                    // The icon and the score text are centred together across the
                                    // panel width. Note the inner sums differ in how they combine
                                    // the icon and text widths.
                                    barSprites2.drawFrame(graphics, 8, -1, 0 + ((rightWidth + leftWidth + fieldWidth) - (iconWidth + textWidth) >> 1), (y + bounce - ((font2.getHeight() >> 1) + 0)) - (iconWidth >> 1) - (capHeight / 4));
                                    font2.drawChars(graphics, scoreLines[0], 0, scoreLines[0].length, 0 + (rightWidth + leftWidth + fieldWidth - (textWidth - iconWidth) >> 1), (y - (font2.getHeight() + 1)) - capHeight / 4, 0x14);
                                    graphics.setClip(0, 0, 352, 416);
                                    int backY = 416 - backMenu.getHeight();
                                    if(cs != null)
                                        backMenu.drawChars(graphics, cs, 0, cs.length, 10, backY, 0x14);
                                    break;
                                }

                                case 1:
                                    drawHeader(graphics, currentTitle, cachedChars);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                        }
                        catch(Throwable e)
                        {
                            // The log tag is shown as it stands.
                            System.out.println("renderJQ2008Game: " + e + " state = " + focusIndex);
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                    }
                }
                else
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 352, 416);
                    gameOver = false;
                }
                // When appName is set, the top half of the screen is cleared to magenta and the
                // name drawn there. The clip limits the full-screen fill to the top 208 pixels.
                if(appName != null)
                {
                    graphics.setClip(0, 0, 352, 208);
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, 0, 352, 416);
                    textFont.drawChars(graphics, appName.toCharArray(), 0, appName.length(), 1, 20, 0);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
            // up to three text lines in the top left corner, each on a magenta strip
            if(hudTextLines[0] != null || hudTextLines[2] != null && infoFont != null)
            {
                int i = 0;
                graphics.setClip(0, 0, 352, 416);
                int deltaY = infoFont.getHeight() + 1;
                int startY = 0;
                for(; i < 3; i++)
                {
                    char line[] = hudTextLines[i];
                    if(line != null)
                    {
                        int width = infoFont.charsWidth(line, 0, line.length);
                        graphics.setColor(0xff00ff);
                        graphics.fillRect(0, startY, width, deltaY);
                        graphics.setColor(0);
                        infoFont.drawChars(graphics, line, 0, line.length, 0, startY, 0x14);
                    }
                    startY += deltaY;
                }

            }
        }
    }

}
