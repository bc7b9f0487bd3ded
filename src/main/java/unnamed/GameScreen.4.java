package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements ScreenListener, Runnable {
	private static long[] primaryLongs;
	private static long[] secondaryLongs;
	private static BitmapFont tileSprites;
	private static BitmapFont edgeSprites;
	public static BitmapFont barSprites;
	public static BitmapFont firstArrow;
	public static BitmapFont secondArrow;
	public static BitmapFont bubbleSprites;
	private Object monitor;
	private Vector overlayItems;
	private int counter;
	private long lastTime;
	private byte[] tileFrames;
	private byte[] markFrames;
	private int pendingValue;
	private long startTime;
	private int[] values;
	private int selection;
	private int[] cellFlags;
	private boolean busy;
	private int[][] rects;
	private Vector queue;
	private int cursorCol;
	private int targetCol;
	private int tick;
	private int frameIndex;
	private int keyState;
	private int lastKey;
	private int menuIndex;
	private int cursorRow;
	private int option;
	private int phase;
	private int boardY;
	private int deferredCount;
	private int[] deferredTiles;
	private int bubbleWidth;
	private int idleTicks;
	private int boardX;
	private BitmapFont numberFont;
	private boolean forceRedraw;
	private Graphics drawTarget;
	private byte[] wallFrames;
	private boolean showHighlights;
	private boolean useCellSprites;
	private int activeEffects;
	private BitmapFont cursorSprite;
	private BitmapFont cursorOverlay;
	private BitmapFont altCursorSprite;
	private BitmapFont[] cellSprites;
	private byte[] extraBytes;
	public BitmapFont labelFont;
	public byte[] pieceFrames;
	public BitmapFont board;
	public BitmapFont pieceSprites;
	public int state;
	public boolean redrawAll;
	public boolean overlayMode;
	public int tileSize;

	public final void drawScene(Graphics graphics) {
		if (forceRedraw) {
			redrawAll = true;
		}
		drawBackground(graphics);
		drawTiles(graphics, true);
		drawOverlay(graphics, overlayMode);
		drawEffects(graphics);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Pieces that are offset (moving) are drawn after the whole board
		short[] offset = new short[2];
		// Runs only over pieces that drawTiles collected in this frame, so drawTiles must run
		// first and reset deferredCount before this loop.
		for (int index = 0; index < deferredCount; index++) {
			int cellIndex = deferredTiles[index];
			int row = cellIndex / board.columns;
			int col = cellIndex - row * board.columns;
			int cell = board.cellValue(col, row);
			int piece = BitmapFont.bits(cell, 0, 7);
			if (piece != 7) {
				board.getOffset(col, row, offset);
				byte frame = pieceFrames[piece];
				// The clip is reset to the full 352x416 screen for each deferred piece so an
				// offset sprite can spill past the tile it belongs to; the caller's clip is
				// restored afterwards.
				graphics.setClip(0, 0, 352, 416);
				if (BitmapFont.bits(cell, 10, 1024) != 0) {
					// Rows flagged by bit 10 are clipped from their own top edge down, so a piece
					// sliding in from above stays hidden until it crosses into the row.
					graphics.setClip(0, boardY + row * tileSize, 352, 416);
				}
				pieceSprites.drawFrame(graphics, frame, -1, boardX + col * tileSize + offset[0],
						boardY + row * tileSize + offset[1]);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		if (!overlayMode) {
			drawHud(graphics);
		}
		// Cleared only after tiles, overlay and deferred pieces are drawn, so every pass in this
		// frame sees the same full-redraw request.
		redrawAll = false;
		if (board.selected[0] != -1 && !board.moving) {
			int piece = BitmapFont.bits(board.cellValue(cursorCol, cursorRow), 0, 7);
			short[] cursorOffset = new short[2];
			board.getOffset(cursorCol, cursorRow, cursorOffset);
			if (piece >= 0 && piece < pieceFrames.length) {
				// Highlighted piece frames sit one block after the normal ones: a piece with frame
				// 2 in a table of 6 entries is drawn with frame 8.
				int frame = pieceFrames[piece] + pieceFrames.length;
				// The highlighted piece is drawn only while it is at rest on its cell, not while
				// sliding.
				if (cursorOffset[0] == 0 && cursorOffset[1] == 0) {
					pieceSprites.drawFrame(graphics, frame, -1, boardX + cursorCol * tileSize + cursorOffset[0],
							boardY + cursorRow * tileSize + cursorOffset[1]);
				}
			}
		}
		if (state != 9 && state != 8) {
			int index = 0;
			graphics.setClip(0, 0, 352, 416);
			// Items are stored in pairs: header (type, x, y, ...) followed by its payload
			for (; index < overlayItems.size(); index += 2) {
				int[] header = (int[]) overlayItems.elementAt(index);
				Object payload = overlayItems.elementAt(index + 1);
				switch (header[0]) {
				case 1: {
					BitmapFont font = this.numberFont;
					graphics.setClip(0, 0, 352, 416);
					int[] data = (int[]) payload;
					int x = header[1];
					int y = header[2];
					int amount = data[2];
					// The amount is converted to text and wrapped to the 352-pixel screen width
					// before drawing.
					char[][] lines = wrapText(font, new StringBuffer().append("").append(amount).toString().toCharArray(),
							352, (char[][]) null);
					drawLines(graphics, lines, 0, lines.length, font, x, y, 0, 17);
					break;
				}
				case 2: {
					Object[] parts = (Object[]) payload;
					((BitmapFont) parts[0]).draw(graphics, header[1], header[2]);
					if (parts[1] != null) {
						// The bubble is centred on the item's x and then clamped into the
						// 352-pixel screen; a bubble at x 20 with width 100 starts at 0, not -30.
						int bubbleX = header[1] - bubbleWidth / 2;
						if (bubbleX < 0) {
							bubbleX = 0;
						}
						if (bubbleX + bubbleWidth > 352) {
							bubbleX = 352 - bubbleWidth;
						}
						int bubbleY;
						// Kinds 6 and 10 place the bubble above the item, lifted by frame 24's
						// bottom plus one bubble height; all other kinds place it below.
						if (header[3] != 6 && header[3] != 10) {
							bubbleY = bubbleSprites.frameRect(24)[3] + bubbleSprites.frameRect(24)[1] + header[2];
						} else {
							int tailOffset = bubbleSprites.frameRect(24)[3] + bubbleSprites.frameRect(24)[1]
									+ bubbleSprites.frameRect(27)[3];
							bubbleY = header[2] - tailOffset;
						}
						char[] text = (char[]) parts[1];
						int labelWidth = labelFont.textWidth(text, 0, text.length);
						BitmapFont sprites = bubbleSprites;
						int leftWidth = sprites.frameRect(27)[2];
						int middleWidth = sprites.frameRect(28)[2];
						int rightWidth = sprites.frameRect(29)[2];
						int bubbleHeight = sprites.frameRect(27)[3];
						sprites.drawFrame(graphics, 27, -1, bubbleX, bubbleY);
						// Middle segments are added until left, middle and right together reach
						// the bubble width, so the last one may overlap the right cap.
						for (int part = 0; leftWidth + part * middleWidth + rightWidth < bubbleWidth; part++) {
							sprites.drawFrame(graphics, 28, -1, bubbleX + leftWidth + part * middleWidth, bubbleY);
						}
						sprites.drawFrame(graphics, 29, -1, bubbleX + bubbleWidth, bubbleY);
						labelFont.drawChars(graphics, text, 0, text.length, bubbleX + (bubbleWidth - labelWidth) / 2,
								bubbleY + (bubbleHeight - labelFont.lineHeight()) / 2, 20);
					}
					break;
				}
				case 3: {
					graphics.setClip(0, 0, 352, 416);
					((BitmapFont) ((Object[]) payload)[0])
							.drawFrame(graphics, ((int[]) ((Object[]) payload)[1])[0], -1, header[1], header[2]);
					break;
				}
				default:
					break;
				}
			}
		}
		if (board.selected[0] != -1) {
			short[] cursorOffset = new short[2];
			board.getOffset(cursorCol, cursorRow, cursorOffset);
			BitmapFont cursor;
			// In state 14, phase 1 the alternate cursor is used; the choice is the same whether or
			// not a cell is selected.
			if (state == 14 && phase == 1) {
				cursor = this.altCursorSprite;
			} else {
				cursor = cursorSprite;
			}
			cursor.draw(graphics, boardX + cursorCol * tileSize, boardY + cursorRow * tileSize);
			if (cursorOverlay != null && !cursorOverlay.finished) {
				cursorOverlay.draw(graphics, boardX + cursorCol * tileSize, boardY + cursorRow * tileSize);
			}
		} else {
			BitmapFont cursor;
			if (state == 14 && phase == 1) {
				cursor = this.altCursorSprite;
			} else {
				cursor = cursorSprite;
			}
			cursor.draw(graphics, boardX + cursorCol * tileSize, boardY + cursorRow * tileSize);
			if (cursorOverlay != null && !cursorOverlay.finished) {
				cursorOverlay.draw(graphics, boardX + cursorCol * tileSize, boardY + cursorRow * tileSize);
			}
		}
		drawForeground(graphics);
	}

	public final void drawTiles(Graphics graphics, boolean drawPieces) {
		// While overlay effects are still running, pieces are left out so the board behind the
		// overlay shows tiles only.
		if (overlayMode && !animationsDone() && activeEffects != 0) {
			drawPieces = false;
		}
		// Reset before the scan so drawScene sees only pieces found offset in this pass.
		deferredCount = 0;
		if (board != null) {
			int row = 0;
			short[] offset = new short[2];
			while (true) {
				int col = 0;
				if (row >= board.rows) {
					return;
				}
				for (; col < board.columns; col++) {
					int cell = board.cellValue(col, row);
					// Only cells marked dirty are redrawn unless a full redraw is requested
					if (redrawAll || BitmapFont.bits(cell, 11, 2048) == 1) {
						Graphics target = this.drawTarget;
						board.setIndexBits(board.cellIndex(col, row), 0, 11, 2048);
						int tileType = BitmapFont.bits(cell, 3, 24);
						if (tileType == 3) {
							int clipX = target.getClipX();
							int clipY = target.getClipY();
							int clipWidth = target.getClipWidth();
							int clipHeight = target.getClipHeight();
							int[] edgeRect = edgeSprites.frameRect(5);
							// Wall cells are clipped to the board plus one edge-sprite height on
							// each side so the wall art may spill just past the board.
							target.setClip(boardX - edgeRect[3], boardY, board.columns * tileSize + (edgeRect[3] << 1),
									board.rows * tileSize + (edgeRect[3] << 1));
							int x = boardX + col * tileSize;
							int y = boardY + row * tileSize;
							byte wallFrame = wallFrames[wallShapeAt(x, y) & 0xf];
							edgeSprites.drawFrame(target, wallFrame, -1, x, y);
							// Cell contents are clipped to the tile itself, then the wider clip is
							// set again for the corner pieces, which reach into neighbouring
							// tiles.
							target.setClip(x, y, tileSize, tileSize);
							drawCellContents(target, x, y, tileSize, tileSize);
							target.setClip(boardX - edgeRect[3], boardY, board.columns * tileSize + (edgeRect[3] << 1),
									board.rows * tileSize + (edgeRect[3] << 1));
							drawWallCorners(target, col, row, false);
							target.setClip(clipX, clipY, clipWidth, clipHeight);
						} else {
							int index = board.cellIndex(col, row);
							// With highlights on, bit 20 makes a floor cell use the wall tile
							// frame, but because of the check below it still gets floor edges
							// drawn.
							if (showHighlights && board.indexBits(index, 20, 1048576) == 1) {
								tileType = 3;
							}
							if (useCellSprites) {
								// A per-cell sprite, when present, takes the place of the tile
								// frame; frame -1 in tileFrames means draw nothing.
								if (cellSprites[index] == null) {
									if (tileFrames[tileType] != -1) {
										tileSprites.drawFrame(target, tileFrames[tileType], -1, boardX + col * tileSize,
												boardY + row * tileSize);
									}
								} else {
									cellSprites[index].draw(target, boardX + col * tileSize, boardY + row * tileSize);
								}
							} else if (tileFrames[tileType] != -1) {
								tileSprites.drawFrame(target, tileFrames[tileType], -1, boardX + col * tileSize,
										boardY + row * tileSize);
							}
						}
						if (drawPieces) {
							int piece = BitmapFont.bits(cell, 0, 7);
							if (piece != 7) {
								board.getOffset(col, row, offset);
								byte frame = pieceFrames[piece];
								// Pieces at rest are drawn now; offset pieces are queued so they
								// can be drawn later over neighbouring tiles.
								if (offset[0] == 0 && offset[1] == 0) {
									pieceSprites.drawFrame(target, frame, -1, boardX + col * tileSize + offset[0],
											boardY + row * tileSize + offset[1]);
								} else {
									deferredTiles[deferredCount] = board.cellIndex(col, row);
									deferredCount++;
								}
							}
							// The mark value 1..3 selects markFrames[mark - 1]; 0 means no mark.
							int mark = BitmapFont.bits(cell, 5, 96);
							if (mark != 0) {
								tileSprites.drawFrame(target, markFrames[mark - 1], -1, boardX + col * tileSize,
										boardY + row * tileSize);
							}
						}
						if (tileType != 3) {
							int index = board.cellIndex(col, row);
							// Bits 16-19 hold edge flags: 1 up, 2 down, 4 left, 8 right.
							int edges = board.indexBits(index, 16, 983040);
							int x = boardX + col * tileSize;
							int y = boardY + row * tileSize;
							if (edges != 0) {
								if ((edges & 1) != 0) {
									edgeSprites.drawFrame(target, 5, -1, x, y);
									// Inner corner pieces are added only where the straight edge
									// runs on beside a diagonal wall, not where the next cell is
									// wall as well.
									if (!board.isWallCell(board.upOf(index))) {
										int upLeft = board.upLeftOf(index);
										if (board.isWallCell(upLeft)) {
											edgeSprites.drawFrame(target, 11, -1, x, y);
										}
										int upRight = board.upRightOf(index);
										if (board.isWallCell(upRight)) {
											edgeSprites.drawFrame(target, 12, -1, x + tileSize, y);
										}
									}
								}
								if ((edges & 2) != 0) {
									edgeSprites.drawFrame(target, 6, -1, x, y + tileSize);
									if (!board.isWallCell(board.downOf(index))) {
										int downLeft = board.downLeftOf(index);
										if (board.isWallCell(downLeft)) {
											edgeSprites.drawFrame(target, 9, -1, x, y + tileSize);
										}
										int downRight = board.downRightOf(index);
										if (board.isWallCell(downRight)) {
											edgeSprites.drawFrame(target, 10, -1, x + tileSize, y + tileSize);
										}
									}
								}
								if ((edges & 4) != 0) {
									edgeSprites.drawFrame(target, 8, -1, x, y);
									if (!board.isWallCell(board.leftOf(index))) {
										int downLeft = board.downLeftOf(index);
										if (board.isWallCell(downLeft)) {
											edgeSprites.drawFrame(target, 12, -1, x, y + tileSize);
										}
										int upLeft = board.upLeftOf(index);
										if (board.isWallCell(upLeft)) {
											edgeSprites.drawFrame(target, 10, -1, x, y);
										}
									}
								}
								if ((edges & 8) != 0) {
									edgeSprites.drawFrame(target, 7, -1, x + tileSize, y);
									if (!board.isWallCell(board.rightOf(index))) {
										int downRight = board.downRightOf(index);
										if (board.isWallCell(downRight)) {
											edgeSprites.drawFrame(target, 11, -1, x + tileSize, y + tileSize);
										}
										int upRight = board.upRightOf(index);
										if (board.isWallCell(upRight)) {
											edgeSprites.drawFrame(target, 9, -1, x + tileSize, y);
										}
									}
								}
								// Two edges that meet (up and left for 5, up and right for 9, down
								// and left for 6, down and right for 10) get an outer corner
								// sprite.
								if ((edges & 5) == 5) {
									edgeSprites.drawFrame(target, 1, -1, x, y);
								}
								if ((edges & 9) == 9) {
									edgeSprites.drawFrame(target, 2, -1, x + tileSize, y);
								}
								if ((edges & 6) == 6) {
									edgeSprites.drawFrame(target, 3, -1, x, y + tileSize);
								}
								if ((edges & 0xa) == 10) {
									edgeSprites.drawFrame(target, 4, -1, x + tileSize, y + tileSize);
								}
							}
						}
					}
				}
				row++;
			}
		}
	}

	// x and y are board cells, or screen pixels when pixelCoords is set
	private final void drawWallCorners(Graphics graphics, int x, int y, boolean pixelCoords) {
		int index = -1;
		if (!pixelCoords) {
			index = board.cellIndex(x, y);
		}
		int relX;
		int drawY;
		int relY;
		if (!pixelCoords) {
			relX = x;
			x = boardX + x * this.tileSize;
			drawY = boardY + y * this.tileSize;
			relY = y;
		} else {
			relX = x - boardX;
			relY = y - boardY;
			drawY = y;
		}
		int left;
		if (pixelCoords) {
			// In pixel mode, neighbours are worked out from the offset to boardX/boardY; with
			// tileSize 32 and relX 64, the left neighbour is column 1.
			left = board.cellIndex((relX - this.tileSize) / this.tileSize, relY / this.tileSize);
		} else {
			left = board.leftOf(index);
		}
		int upEdge = 0;
		int leftEdge = 0;
		int rightEdge = 0;
		int downEdge = 0;
		// A neighbour of -1 lies off the board and adds no edge.
		if (left != -1 && (board.indexBits(left, 16, 983040) & 8) != 0) {
			leftEdge = 1;
			edgeSprites.drawFrame(graphics, 7, -1, x, drawY);
		}
		int right;
		if (pixelCoords) {
			right = board.cellIndex((relX + this.tileSize) / this.tileSize, relY / this.tileSize);
		} else {
			right = board.rightOf(index);
		}
		if (right != -1 && (board.indexBits(right, 16, 983040) & 4) != 0) {
			rightEdge = 1;
			edgeSprites.drawFrame(graphics, 8, -1, x + this.tileSize, drawY);
		}
		int down;
		if (pixelCoords) {
			down = board.cellIndex(relX / this.tileSize, (relY + this.tileSize) / this.tileSize);
		} else {
			down = board.downOf(index);
		}
		if (down != -1 && (board.indexBits(down, 16, 983040) & 1) != 0) {
			downEdge = 1;
			edgeSprites.drawFrame(graphics, 5, -1, x, drawY + this.tileSize);
		}
		int up;
		if (pixelCoords) {
			up = board.cellIndex(relX / this.tileSize, (relY - this.tileSize) / this.tileSize);
		} else {
			up = board.upOf(index);
		}
		if (up != -1 && (board.indexBits(up, 16, 983040) & 2) != 0) {
			edgeSprites.drawFrame(graphics, 6, -1, x, drawY);
			upEdge = 1;
		}
		// A corner is drawn where two facing edges from neighbours meet at this cell.
		if (leftEdge != 0 && upEdge != 0) {
			edgeSprites.drawFrame(graphics, 9, -1, x, drawY);
		}
		if (upEdge != 0 && rightEdge != 0) {
			edgeSprites.drawFrame(graphics, 10, -1, x + this.tileSize, drawY);
		}
		if (rightEdge != 0 && downEdge != 0) {
			edgeSprites.drawFrame(graphics, 12, -1, x + this.tileSize, drawY + this.tileSize);
		}
		if (downEdge != 0 && leftEdge != 0) {
			edgeSprites.drawFrame(graphics, 11, -1, x, drawY + this.tileSize);
		}
		int upLeft;
		if (pixelCoords) {
			upLeft = board.cellIndex((relX - tileSize) / tileSize, (relY - tileSize) / tileSize);
		} else {
			upLeft = board.upLeftOf(index);
		}
		// Diagonal neighbours count only when they are wall and show both edges pointing toward
		// this cell.
		if (board.isWallCell(upLeft) && (board.indexBits(upLeft, 16, 983040) & 0xa) == 10) {
			edgeSprites.drawFrame(graphics, 4, -1, x, drawY);
		}
		int upRight;
		if (pixelCoords) {
			upRight = board.cellIndex((relX + tileSize) / tileSize, (relY - tileSize) / tileSize);
		} else {
			upRight = board.upRightOf(index);
		}
		if (board.isWallCell(upRight) && (board.indexBits(upRight, 16, 983040) & 6) == 6) {
			edgeSprites.drawFrame(graphics, 3, -1, x + this.tileSize, drawY);
		}
		int downRight;
		if (pixelCoords) {
			downRight = board.cellIndex((relX + tileSize) / tileSize, (relY + tileSize) / tileSize);
		} else {
			downRight = board.downRightOf(index);
		}
		if (board.isWallCell(downRight) && (board.indexBits(downRight, 16, 983040) & 5) == 5) {
			edgeSprites.drawFrame(graphics, 1, -1, x + this.tileSize, drawY + this.tileSize);
		}
		int downLeft;
		if (pixelCoords) {
			downLeft = board.cellIndex((relX - tileSize) / tileSize, (relY + tileSize) / tileSize);
		} else {
			downLeft = board.downLeftOf(index);
		}
		if (board.isWallCell(downLeft) && (board.indexBits(downLeft, 16, 983040) & 9) == 9) {
			edgeSprites.drawFrame(graphics, 2, -1, x, drawY + this.tileSize);
		}
	}

	private final void redrawWallRegion(Graphics graphics, int x, int y, int width, int height, boolean all) {
		if (width > 0 && height > 0) {
			int bottom = y + height;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(x, y, width, height);
			// Align the start to the tile grid
			int startX = x - (x - (boardX - 2 * tileSize)) % tileSize;
			int cellY = y - (y - boardY + 3 * tileSize) % tileSize;
			int right = x + width;
			for (; cellY < bottom; cellY += tileSize) {
				for (int cellX = startX; cellX < right; cellX += tileSize) {
					int shape = wallShapeAt(cellX, cellY);
					// Bit 0x10 marks a wall cell needing a redraw; when all is false only those
					// cells are drawn, and the bit is cleared as each one is drawn.
					if (shape != -1 && (all || (shape & 0x10) != 0)) {
						int innerClipX = graphics.getClipX();
						int innerClipY = graphics.getClipY();
						int innerClipWidth = graphics.getClipWidth();
						int innerClipHeight = graphics.getClipHeight();
						int clippedX = Math.max(cellX, innerClipX);
						int clippedY = Math.max(cellY, innerClipY);
						// Each tile is clipped to where it overlaps the region, so cell contents
						// never draw outside the area asked for.
						int clippedWidth = Math.min(cellX + tileSize, innerClipX + innerClipWidth) - clippedX;
						int clippedHeight = Math.min(cellY + tileSize, innerClipY + innerClipHeight) - clippedY;
						int flagIndex = cellIndexAt(cellX, cellY);
						if (flagIndex != -1) {
							int[] flags;
							int value;
							if (1 == 0) {
								flags = this.cellFlags;
								value = flags[flagIndex] | 0xffffffef;
							} else {
								flags = this.cellFlags;
								value = flags[flagIndex] & ~0x10;
							}
							flags[flagIndex] = value;
						}
						graphics.setClip(clippedX, clippedY, clippedWidth, clippedHeight);
						edgeSprites.drawFrame(graphics, wallFrames[shape & 0xf], -1, cellX, cellY);
						drawCellContents(graphics, clippedX, clippedY, clippedWidth, clippedHeight);
						drawWallCorners(graphics, cellX, cellY, true);
						graphics.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
					}
				}
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void drawBar(Graphics graphics, BitmapFont bar, int width, int x, int y, boolean animated,
			boolean mirrored, boolean showArrows) {
		if (bar != null) {
			int rightFrame = 17;
			int leftFrame = 15;
			int middleFrame = 16;
			if (bar == barSprites) {
				leftFrame = 4;
				rightFrame = 5;
				middleFrame = 6;
			}
			int middleWidth = bar.frameRect(middleFrame)[2];
			bar.drawFrame(graphics, leftFrame, -1, x, y);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int segment = 0;
			int clipHeight = graphics.getClipHeight();
			int clipWidth = graphics.getClipWidth();
			// The middle segments are clipped to the bar width so the last one is cut off and does
			// not run into the right cap.
			graphics.setClip(x, 0, width, 416);
			// With middle width 10 and width 25, segments go at 0, 10 and 20, the last clipped at
			// 25.
			for (; segment * middleWidth < width; segment++) {
				bar.drawFrame(graphics, middleFrame, -1, x + segment * middleWidth, y);
			}
			int endFrame = 17;
			int startFrame = 15;
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			bar.drawFrame(graphics, rightFrame, -1, x + width, y);
			if (bar == barSprites) {
				startFrame = 4;
				endFrame = 5;
			}
			int startWidth = bar.frameRect(startFrame)[2];
			int endWidth = bar.frameRect(endFrame)[2];
			int endHeight = bar.frameRect(endFrame)[3];
			int arrowWidth = bar.frameRect(2)[2];
			// Animated arrows are used only until firstArrow finishes; after that the still arrow
			// frames 2 and 3 are drawn.
			if (animated && firstArrow != null && secondArrow != null && !firstArrow.finished) {
				// When mirrored, the arrows swap sides and move outward by one arrow width.
				if (mirrored) {
					firstArrow.draw(graphics, x + width + 1 + arrowWidth + endWidth, y + (endHeight >> 1));
					secondArrow.draw(graphics, x - 1 - arrowWidth - startWidth, y + (endHeight >> 1));
					return;
				}
				firstArrow.draw(graphics, x - 1 - startWidth, y + (endHeight >> 1));
				secondArrow.draw(graphics, x + width + 1 + endWidth, y + (endHeight >> 1));
			} else {
				if (mirrored) {
					bar.drawFrame(graphics, 2, -1, x + width + 1 + arrowWidth + endWidth, y + (endHeight >> 1));
					bar.drawFrame(graphics, 3, -1, x - 1 - arrowWidth - startWidth, y + (endHeight >> 1));
					return;
				}
				if (showArrows) {
					bar.drawFrame(graphics, 2, -1, x - 1 - startWidth, y + (endHeight >> 1));
					bar.drawFrame(graphics, 3, -1, x + width + 1 + endWidth, y + (endHeight >> 1));
					return;
				}
			}
			return;
		}
		// A null bar draws a plain white strip one label line high instead.
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, labelFont.lineHeight());
	}
}
