/*
 * Draws a scrolling window onto a tile map through a back buffer of whole tiles that is used as a
 * ring, so scrolling redraws only the tile strips that come into view. setViewSize sizes and fills
 * the buffer and must run before scrolling or painting. scrollTo, centerOn and panTo move the
 * window and pass the stale strips to drawTileRange, and invalidateRect redraws map cells that
 * changed. paint copies the ring to the screen in four pieces, then draws the depth-sorted sprites
 * collected by addSprite, with optional shake. Every Viewport shares one static scratch image for
 * composing rotated map sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Viewport
{
	private TileMap map;

	public int[] cellData;

	/**
	 * Scratch image shared by every Viewport. Only ensureCapacity replaces it, and only with a
	 * larger size. drawTileRange composes rotated map sprites in it.
	 */
	private static Image sharedBuffer = null;
	private static Graphics sharedGraphics;

	/**
	 * paint counts shakeFrames down once per frame. The parity of shakeDirection picks the axis,
	 * and its sign flips every frame.
	 */
	public byte shakeDuration = 0;
	public byte shakeMagnitude = 0;
	public byte shakeFrames = 0;
	public byte shakeDirection = 0;

	/**
	 * Shake offset of the frame being painted; paintAt sets it, and screenX and screenY add it.
	 */
	public byte screenOffsetX;

	public byte screenOffsetY = 0;

	/**
	 * When false, paintAt skips copying the back buffer and the depth re-draw, and draws only
	 * sprites and borders.
	 */
	public boolean drawFrame = true;

	public short viewX;

	public short viewY;

	public Image backBuffer;
	private Graphics bufferGraphics;

	/**
	 * Pixel size of the back buffer: tilesAcross by tilesDown whole tiles.
	 */
	private short bufferWidth;
	private short bufferHeight;

	private byte tilesAcross;
	private byte tilesDown;

	public short viewWidth;
	public short viewHeight;

	public short drawWidth;
	public short drawHeight;

	/**
	 * World pixel shown at the view's top-left corner. scrollTo keeps it within 0..maxScrollX and
	 * 0..maxScrollY.
	 */
	public short scrollX;
	public short scrollY;

	/**
	 * Offsets that center a map smaller than the view. setViewSize sets them, and they are zero
	 * when the map fills the view.
	 */
	public short padLeft;
	public short padTop;

	/**
	 * Screen position where the map area starts: viewX and viewY plus the padding.
	 */
	public short originX;
	public short originY;

	/**
	 * Map tile column and row that contain scrollX and scrollY.
	 */
	private short tileOriginX;
	private short tileOriginY;

	public short maxScrollX;
	public short maxScrollY;

	/**
	 * Pixel position in the back buffer that holds scrollX and scrollY. scrollTo wraps it back
	 * into the buffer whenever its tile leaves the buffer.
	 */
	private short subTileX;
	private short subTileY;

	/**
	 * Buffer tile column and row that hold map tile tileOriginX, tileOriginY. Buffer tiles before
	 * them hold the map tiles that follow the end of the ring.
	 */
	private byte tileOffX;
	public byte tileOffY;

	/**
	 * Five sprite arrays, of which addSprite and paintAt use only index 3.
	 */
	public Sprite[][] layers;

	public final void clearLayers()
	{
		layers = new Sprite[5][0];
	}

	/**
	 * Skips inactive or off-screen sprites and inserts the rest before the first sprite of greater
	 * depth. Equal depths therefore keep the order they were added in, and higher depths are
	 * painted later, on top.
	 */
	public final void addSprite(Sprite sprite)
	{
		if (isOutside(sprite))
		{
			return;
		}
		int layerIndex = layers[3].length;
		int i = 0;
		while (i < layers[3].length)
		{
			if (sprite.depth < layers[3][i].depth)
			{
				layerIndex = i;
				break;
			}
			i++;
		}
		layers[3] = Sprite.resize(layers[3], layerIndex, 1);
		layers[3][layerIndex] = sprite;
	}

	/**
	 * Tests in world pixels against the drawn area starting at scrollX, scrollY; a box that only
	 * touches an edge counts as outside.
	 */
	public final boolean isOutside(Sprite sprite)
	{
		return !sprite.active || sprite.x + sprite.offsetX >= this.scrollX + this.drawWidth ||
				sprite.x + sprite.offsetX + sprite.width() <= this.scrollX || 
				sprite.y + sprite.offsetY >= this.scrollY + this.drawHeight ||
				sprite.y + sprite.offsetY + sprite.height() <= this.scrollY;
	}

	/**
	 * The back buffer is not allocated here, so setViewSize has to run before scrolling or
	 * painting.
	 */
	public Viewport(TileMap tileMap)
	{
		this.map = tileMap;
		reset();
		ensureCapacity();
	}

	private void releaseBuffer()
	{
		bufferGraphics = null;
		GameUtil.releaseImage(backBuffer);
		backBuffer = null;
	}

	private final void allocBuffer(int imgWidth, int imgHeight)
	{
		backBuffer = GameUtil.createImage(imgWidth, imgHeight);
		bufferGraphics = backBuffer.getGraphics();
		bufferWidth = (short)imgWidth;
		bufferHeight = (short)imgHeight;
	}

	public final void reset()
	{
		releaseBuffer();
		clearLayers();
		tilesAcross = 0;
		tilesDown = 0;
		viewWidth = 0;
		viewHeight = 0;
		drawWidth = 0;
		drawHeight = 0;
		scrollX = 0;
		scrollY = 0;
		tileOriginX = 0;
		tileOriginY = 0;
		maxScrollX = 0;
		padLeft = 0;
		maxScrollY = 0;
		padTop = 0;
		subTileX = 0;
		subTileY = 0;
		tileOffX = 0;
		tileOffY = 0;
	}

	private final void ensureCapacity()
	{
		// A map without a view size leaves the scratch image unchanged.
		if (map.viewTilesX <= 0 || map.viewTilesY <= 0)
		{
			return;
		}
		int neededW = map.viewTilesX * map.tileWidth;
		int neededH = map.viewTilesY * map.tileHeight;
		int currentW = 0;
		int currentH = 0;
		if (null != sharedBuffer)
		{
			currentW = sharedBuffer.getWidth();
			currentH = sharedBuffer.getHeight();
		}
		// Each dimension takes the larger of the needed and current size, so an existing 160x120
		// image with 176x100 needed is rebuilt at 176x120.
		if (neededW > currentW || neededH > currentH) {
			sharedGraphics = null;
			sharedBuffer = null;
			sharedBuffer = Image.createImage(Math.max(neededW, currentW), Math.max(neededH, currentH));
			sharedGraphics = sharedBuffer.getGraphics();
		}
	}

	public final void setOrigin(int x, int y)
	{
		viewX = (short)x;
		viewY = (short)y;
		updateOrigin();
	}

	private final void updateOrigin()
	{
		originX = (short)(viewX + padLeft);
		originY = (short)(viewY + padTop);
	}

	public final int screenX(int worldX)
	{
		// Converts a world x to a screen x, including the current shake offset; originX 38,
		// scrollX 0 and worldX 10 give 48 when there is no shake.
		return screenOffsetX + originX - scrollX + worldX;
	}

	public final int screenY(int worldY)
	{
		return screenOffsetY + originY - scrollY + worldY;
	}

	public final void setViewSize(int viewW, int viewH)
	{
		releaseBuffer();
		clearLayers();
		viewWidth = (short)viewW;
		viewHeight = (short)viewH;
		// A view that spans all but one tile of the map puts every map column in the buffer.
		// Otherwise the view width is rounded up to whole tiles plus one, so a view scrolled part
		// way through a tile still has both edge tiles. For example, 176 pixels with 16-pixel
		// tiles gives 11 + 1 = 12 tiles and a 192-pixel buffer.
		if (viewW >= map.widthPixels - map.tileWidth)
		{
			tilesAcross = map.mapTilesX;
		}
		else
		{
			tilesAcross = (byte)((viewW + map.tileWidth - 1) / map.tileWidth + 1);
		}
		if (viewH >= map.heightPixels - map.tileHeight)
		{
			tilesDown = map.mapTilesY;
		}
		else
		{
			tilesDown = (byte)((viewH + map.tileHeight - 1) / map.tileHeight + 1);
		}
		allocBuffer(tilesAcross * map.tileWidth, tilesDown * map.tileHeight);
		drawWidth = (short)Math.min(viewWidth, map.widthPixels);
		drawHeight = (short)Math.min(viewHeight, map.heightPixels);
		// A map narrower than the view cannot scroll, and half the surplus becomes left padding; a
		// 100-pixel map in a 176-pixel view gets padLeft 38 and maxScrollX 0.
		maxScrollX = (short)(map.widthPixels - viewW);
		if (maxScrollX < 0)
		{
			padLeft = (short)(-maxScrollX >> 1);
			maxScrollX = 0;
		}
		else
		{
			padLeft = 0;
		}
		maxScrollY = (short)(map.heightPixels - viewH);
		if (maxScrollY < 0)
		{
			padTop = (short)(-maxScrollY >> 1);
			maxScrollY = 0;
		}
		else
		{
			padTop = 0;
		}
		// Fills the whole new buffer for the current scroll position.
		updateOrigin();
		refreshTiles();
	}

	public final void scrollTo(int x, int y)
	{
		int newX;
		if (x < 0)
		{
			newX = 0;
		}
		else if (x > maxScrollX)
		{
			newX = maxScrollX;
		}
		else
		{
			newX = x;
		}
		int newY;
		if (y < 0)
		{
			newY = 0;
		}
		else if (y > maxScrollY)
		{
			newY = maxScrollY;
		}
		else
		{
			newY = y;
		}
		// Nothing is redrawn when clamping leaves the position unchanged.
		if (newX == scrollX && newY == scrollY)
		{
			return;
		}
		int deltaX = newX - scrollX;
		int deltaY = newY - scrollY;
		scrollX = (short)newX;
		scrollY = (short)newY;
		tileOriginX = (short)(scrollX / map.tileWidth);
		tileOriginY = (short)(scrollY / map.tileHeight);
		
		// subTileX follows the scroll delta, and tileOffX is subTileX divided by the tile width,
		// rounded down. The negative branch rounds down rather than toward zero, so with 16-pixel
		// tiles, subTileX -1 and -16 give -1 and -17 gives -2.
		byte oldTileOffX = tileOffX;
		byte oldTileOffY = tileOffY;
		subTileX += deltaX;
		if (subTileX >= 0)
		{
			tileOffX = (byte)(subTileX / map.tileWidth);
		}
		else
		{
			tileOffX = (byte)((subTileX + 1) / map.tileWidth - 1);
		}
		subTileY += deltaY;
		if (subTileY >= 0)
		{
			tileOffY = (byte)(subTileY / map.tileHeight);
		}
		else
		{
			tileOffY = (byte)((subTileY + 1) / map.tileHeight - 1);
		}
		int scrollTileDX = tileOffX - oldTileOffX;
		int scrollTileDY = tileOffY - oldTileOffY;
		if (scrollTileDX == 0 && scrollTileDY == 0)
		{
			return;
		}
		// A jump of a whole buffer width or height leaves no tile reusable, so the whole ring is
		// redrawn.
		if (Math.abs(scrollTileDX) >= tilesAcross || Math.abs(scrollTileDY) >= tilesDown)
		{
			refreshTiles();
			return;
		}
		// The back buffer wraps around like a ring; only the newly exposed
		// columns (full height) and rows (split into two column ranges) are redrawn.
		byte minTileX = -1;
		int maxTileX = -1;
		byte minTileX2 = -1;
		int maxTileX2 = -1;
		byte leftEnd2 = -1;
		int rightEnd2 = -1;
		byte leftEnd1;
		int rightEnd1;
		// minTileX..maxTileX and minTileX2..maxTileX2 are buffer columns that now hold new map
		// columns and are redrawn at full height. The leftEnd/rightEnd pairs are the remaining
		// columns, which new rows use. When tileOffX passes either end, it wraps by tilesAcross
		// and subTileX wraps by bufferWidth. With 12 columns, tileOffX moving from 10 to 13
		// becomes 1: columns 10..11 and 0 are redrawn, and new rows cover columns 1..9.
		if (scrollTileDX > 0)
		{
			minTileX = oldTileOffX;
			if (tileOffX >= tilesAcross)
			{
				subTileX -= bufferWidth;
				tileOffX -= tilesAcross;
				maxTileX = tilesAcross - 1;
				minTileX2 = 0;
				maxTileX2 = tileOffX - 1;
				leftEnd1 = tileOffX;
				rightEnd1 = oldTileOffX - 1;
			}
			else
			{
				maxTileX = tileOffX - 1;
				leftEnd1 = 0;
				rightEnd1 = oldTileOffX - 1;
				leftEnd2 = tileOffX;
				rightEnd2 = tilesAcross - 1;
			}
		}
		else if (scrollTileDX < 0)
		{
			maxTileX2 = oldTileOffX - 1;
			if (tileOffX < 0)
			{
				subTileX += bufferWidth;
				tileOffX += tilesAcross;
				minTileX2 = 0;
				maxTileX = tilesAcross - 1;
				minTileX = tileOffX;
				leftEnd1 = oldTileOffX;
				rightEnd1 = tileOffX - 1;
			}
			else
			{
				minTileX2 = tileOffX;
				leftEnd1 = 0;
				rightEnd1 = tileOffX - 1;
				leftEnd2 = oldTileOffX;
				rightEnd2 = tilesAcross - 1;
			}
		}
		else
		{
			// Without horizontal movement, new rows span every column, split at tileOffX.
			leftEnd1 = 0;
			rightEnd1 = tileOffX - 1;
			leftEnd2 = tileOffX;
			rightEnd2 = tilesAcross - 1;
		}
		// The topEnd/bottomEnd pairs are the buffer rows that now hold new map rows; they wrap by
		// tilesDown in the same way as the columns.
		byte topEnd1 = -1;
		int bottomEnd1 = -1;
		byte topEnd2 = -1;
		int bottomEnd2 = -1;
		if (scrollTileDY > 0)
		{
			topEnd1 = oldTileOffY;
			if (tileOffY >= tilesDown)
			{
				subTileY -= bufferHeight;
				tileOffY -= tilesDown;
				bottomEnd1 = tilesDown - 1;
				topEnd2 = 0;
				bottomEnd2 = tileOffY - 1;
			}
			else
			{
				bottomEnd1 = tileOffY - 1;
			}
		}
		else if (scrollTileDY < 0)
		{
			bottomEnd2 = oldTileOffY - 1;
			if (tileOffY < 0)
			{
				subTileY += bufferHeight;
				tileOffY += tilesDown;
				topEnd2 = 0;
				bottomEnd1 = tilesDown - 1;
				topEnd1 = tileOffY;
			}
			else
			{
				topEnd2 = tileOffY;
			}
		}
		// Column strips are split at tileOffY because no range given to drawTileRange may cross
		// the ring's seam.
		if (minTileX >= 0)
		{
			drawTileRange(minTileX, 0, maxTileX, tileOffY - 1);
			drawTileRange(minTileX, tileOffY, maxTileX, tilesDown - 1);
		}
		if (minTileX2 >= 0)
		{
			drawTileRange(minTileX2, 0, maxTileX2, tileOffY - 1);
			drawTileRange(minTileX2, tileOffY, maxTileX2, tilesDown - 1);
		}
		if (topEnd1 >= 0)
		{
			if (leftEnd1 >= 0)
			{
				drawTileRange(leftEnd1, topEnd1, rightEnd1, bottomEnd1);
			}
			if (leftEnd2 >= 0)
			{
				drawTileRange(leftEnd2, topEnd1, rightEnd2, bottomEnd1);
			}
		}
		if (topEnd2 >= 0)
		{
			if (leftEnd1 >= 0)
			{
				drawTileRange(leftEnd1, topEnd2, rightEnd1, bottomEnd2);
			}
			if (leftEnd2 >= 0)
			{
				drawTileRange(leftEnd2, topEnd2, rightEnd2, bottomEnd2);
			}
		}
	}

	/**
	 * Scrolls so that world point x, y sits at the middle of the drawn area, subject to the
	 * clamping in scrollTo.
	 */
	public final void centerOn(int x, int y)
	{
		scrollTo(x - (drawWidth >> 1), y - (drawHeight >> 1));
	}

	/**
	 * Moves pctX and pctY percent of the way toward centering on the target, but at least stepX or
	 * stepY pixels while not yet there. For example, 60 pixels away at 25 percent moves 15 pixels,
	 * while 3 pixels away gives 0 by percent, which is raised to the step.
	 */
	private void moveTowards(int targetX, int targetY, int pctX, int pctY, int stepX, int stepY)
	{
		int newScrollX = targetX - (drawWidth >> 1);
		int newScrollY = targetY - (drawHeight >> 1);
		int dX = 0;
		if (newScrollX != scrollX)
		{
			dX = (newScrollX - scrollX) * pctX / 100;
			if (Math.abs(dX) < stepX)
			{
				dX = newScrollX < scrollX ? -stepX : stepX;
			}
		}
		int dY = 0;
		if (newScrollY != scrollY)
		{
			dY = (newScrollY - scrollY) * pctY / 100;
			if (Math.abs(dY) < stepY)
			{
				dY = newScrollY < scrollY ? -stepY : stepY;
			}
		}
		scrollTo(scrollX + dX, scrollY + dY);
	}

	/**
	 * Uses a one-pixel minimum step, so repeated calls with a percent of at most 100 end exactly
	 * at the centered position or its clamped limit.
	 */
	public final void panTo(int worldX, int worldY, int pctX, int pctY)
	{
		moveTowards(worldX, worldY, pctX, pctY, 1, 1);
	}

	public final int getCenterX()
	{
		return scrollX + (drawWidth >> 1);
	}

	public final int getCenterY()
	{
		return scrollY + (drawHeight >> 1);
	}

	/**
	 * Puts the scroll position at scrollX mod bufferWidth in the ring and redraws the four
	 * quadrants around the seam at tileOffX, tileOffY, none of which crosses the seam.
	 */
	private final void refreshTiles()
	{
		subTileX = (short)(scrollX % bufferWidth);
		subTileY = (short)(scrollY % bufferHeight);
		tileOffX = (byte)(subTileX / map.tileWidth);
		tileOffY = (byte)(subTileY / map.tileHeight);
		drawTileRange(0, 0, tileOffX - 1, tileOffY - 1);
		drawTileRange(tileOffX, 0, tilesAcross - 1, tileOffY - 1);
		drawTileRange(0, tileOffY, tileOffX - 1, tilesDown - 1);
		drawTileRange(tileOffX, tileOffY, tilesAcross - 1, tilesDown - 1);
	}

	/**
	 * Redraws buffer tiles leftTile..rightTile by topTile..bottomTile, then the layer 0 to 2 map
	 * sprites that overlap them. The range must lie on one side of the seam, because only its
	 * first cell is mapped to a map cell and the rest are walked contiguously. Buffer columns from
	 * tileOffX onward hold map columns from tileOriginX; earlier columns wrap. With 12 columns,
	 * tileOffX 4 and tileOriginX 20, buffer column 6 holds map column 22 and buffer column 1 holds
	 * map column 29.
	 */
	private final void drawTileRange(int leftTile, int topTile, int rightTile, int bottomTile)
	{
		if (leftTile > rightTile || topTile > bottomTile)
		{
			return;
		}
		int cellCount = rightTile - leftTile + 1;
		int rowCount = bottomTile - topTile + 1;
		int destX0 = leftTile * map.tileWidth;
		int destY = topTile * map.tileHeight;
		int lastMapY;
		int firstMapY;
		if (topTile >= tileOffY)
		{
			firstMapY = lastMapY = topTile + tileOriginY - tileOffY;
		}
		else
		{
			firstMapY = lastMapY = topTile + tileOriginY - tileOffY + tilesDown;
		}
		// Cells past the map's last row or column are left untouched.
		lastMapY += rowCount - 1;
		if (lastMapY >= map.mapTilesY)
		{
			lastMapY = map.mapTilesY - 1;
		}
		int lastMapX;
		int firstMapX;
		if (leftTile >= tileOffX)
		{
			firstMapX = lastMapX = leftTile + tileOriginX - tileOffX;
		}
		else
		{
			firstMapX = lastMapX = leftTile + tileOriginX - tileOffX + tilesAcross;
		}
		lastMapX += cellCount - 1;
		if (lastMapX >= map.mapTilesX)
		{
			lastMapX = map.mapTilesX - 1;
		}
		int rowDestY = destY;
		for (int mapY = firstMapY; mapY <= lastMapY; mapY++)
		{
			int destX = destX0;
			for (int mapX = firstMapX; mapX <= lastMapX; mapX++)
			{
				map.tileset.drawTile(bufferGraphics, map.tileIndexAt(mapX, mapY), destX, rowDestY, map.tileVariantAt(mapX, mapY));
				destX += map.tileWidth;
			}
			rowDestY += map.tileHeight;
		}
		// A map sprite is anchored at one cell but can reach into neighbouring cells. The scan
		// therefore widens by the map's margins, and the test below keeps only sprites that
		// overlap the redrawn cells.
		if (map.layerVisible != null)
		{
			int clipX = destX0;
			int clipY = destY;
			int clipWidth = (lastMapX - firstMapX + 1) * map.tileWidth;
			int clipHeight = (lastMapY - firstMapY + 1) * map.tileHeight;
			int minTx = firstMapX;
			int minTy = firstMapY;
			int maxTx = lastMapX;
			int maxTy = lastMapY;
			// When the scan start is clamped to row 0, its pixel position moves down by the same
			// amount, so the drawing stays aligned with the map.
			int scanFirstY = firstMapY - map.marginTop;
			int scanDestY = destY - map.marginTop * map.tileHeight;
			if (scanFirstY < 0)
			{
				scanDestY += -scanFirstY * map.tileHeight;
				scanFirstY = 0;
			}
			// lastMapY and lastMapX are widened only after clipHeight and clipWidth were taken
			// from them, so the clip still covers just the redrawn cells.
			if ((lastMapY += map.marginBottom) >= map.mapTilesY)
			{
				lastMapY = map.mapTilesY - 1;
			}
			int scanFirstX = firstMapX - map.marginLeft;
			int scanDestX = destX0 - map.marginLeft * map.tileWidth;
			if (scanFirstX < 0)
			{
				scanDestX += -scanFirstX * map.tileWidth;
				scanFirstX = 0;
			}
			if ((lastMapX += map.marginRight) >= map.mapTilesX)
			{
				lastMapX = map.mapTilesX - 1;
			}
			for (int layer = 0; layer < 3; layer++)
			{
				if (map.layerVisible[layer])
				{
					int scanRowY = scanDestY;
					for (int y = scanFirstY; y <= lastMapY; y++)
					{
						int scanCellX = scanDestX;
						for (int x = scanFirstX; x <= lastMapX; x++)
						{
							if (map.hasSpriteAt(x, y))
							{
								int spriteId = map.spriteIndexAt(x, y);
								byte[] spriteDef = map.spriteDefs[spriteId];
								if (layer == spriteDef[5] && x - spriteDef[8] <= maxTx && x + spriteDef[2] + spriteDef[8] > minTx && y - spriteDef[7] <= maxTy && y + spriteDef[3] > minTy)
								{
									// Clipping to the redrawn cells keeps a sprite from painting
									// over neighbouring buffer tiles.
									bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
									int rotation;
									if ((rotation = map.spriteRotationAt(x, y)) == 0)
									{
										map.spriteTiles.draw(bufferGraphics, spriteId, scanCellX, scanRowY, map.tileWidth * spriteDef[2], map.tileHeight * spriteDef[3] - spriteDef[4], 0, Graphics.BOTTOM | Graphics.HCENTER);
									}
									else
									{
										int boxWidth = map.tileWidth * (spriteDef[2] + (spriteDef[8] << 1));
										int boxHeight = map.tileHeight * (spriteDef[3] + spriteDef[7]) - spriteDef[4];
										int boxX = scanCellX - map.tileWidth * spriteDef[8];
										int boxY = scanRowY - map.tileHeight * spriteDef[7];
										// A rotated box that extends past the redrawn cells is
										// composed in the scratch image. The buffer pixels under
										// the box are copied in, and the sprite is drawn there
										// clipped to the redrawn cells. The result is then copied
										// back through the box intersected with that clip.
										if (boxX < clipX || boxY < clipY || boxX + boxWidth > clipX + clipWidth || boxY + boxHeight > clipY + clipHeight)
										{
											sharedGraphics.setClip(0, 0, boxWidth, boxHeight);
											sharedGraphics.clipRect(clipX - boxX, clipY - boxY, clipWidth, clipHeight);
											sharedGraphics.drawImage(backBuffer, -boxX, -boxY, Graphics.TOP | Graphics.LEFT);
											map.spriteTiles.draw(sharedGraphics, spriteId, 0, 0, boxWidth, boxHeight, rotation, Graphics.BOTTOM | Graphics.HCENTER);
											bufferGraphics.clipRect(boxX, boxY, boxWidth, boxHeight);
											bufferGraphics.drawImage(sharedBuffer, boxX, boxY, Graphics.TOP | Graphics.LEFT);
										}
										else
										{
											map.spriteTiles.draw(bufferGraphics, spriteId, boxX, boxY, boxWidth, boxHeight, rotation, Graphics.BOTTOM | Graphics.HCENTER);
										}
									}
								}
							}
							scanCellX += map.tileWidth;
						}
						scanRowY += map.tileHeight;
					}
				}
			}
			// Restores the full-buffer clip for later draws.
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		}
	}

	/**
	 * Redraws the buffer tiles that show map tiles minTileX..maxTileX by minTileY..maxTileY. The
	 * rectangle is made relative to tileOriginX, tileOriginY and clamped to the buffered window.
	 * It is then shifted by tileOffX and tileOffY into the ring and split where it wraps. With 12
	 * columns and tileOffX 8, window columns 2..6 become 10..14, so columns 10..11 and 0..2 are
	 * redrawn.
	 */
	public final void invalidateRect(int minTileX, int minTileY, int maxTileX, int maxTileY)
	{
		minTileX -= tileOriginX;
		minTileY -= tileOriginY;
		maxTileX -= tileOriginX;
		maxTileY -= tileOriginY;
		if (minTileX < 0)
		{
			minTileX = 0;
		}
		if (maxTileX >= tilesAcross)
		{
			maxTileX = tilesAcross - 1;
		}
		if (minTileY < 0)
		{
			minTileY = 0;
		}
		if (maxTileY >= tilesDown)
		{
			maxTileY = tilesDown - 1;
		}
		// A rectangle that lies entirely outside the buffered window draws nothing.
		if (minTileX > maxTileX || minTileY > maxTileY)
		{
			return;
		}
		int newMinX = minTileX + tileOffX;
		if ((maxTileX += tileOffX) >= tilesAcross)
		{
			maxTileX -= tilesAcross;
			if (newMinX >= tilesAcross)
			{
				newMinX -= tilesAcross;
			}
		}
		int newMinY = minTileY + tileOffY;
		if ((maxTileY += tileOffY) >= tilesDown)
		{
			maxTileY -= tilesDown;
			if (newMinY >= tilesDown)
			{
				newMinY -= tilesDown;
			}
		}
		if (newMinX > maxTileX)
		{
			if (newMinY > maxTileY)
			{
				drawTileRange(0, 0, maxTileX, maxTileY);
				drawTileRange(newMinX, 0, tilesAcross - 1, maxTileY);
				drawTileRange(0, newMinY, maxTileX, tilesDown - 1);
				drawTileRange(newMinX, newMinY, tilesAcross - 1, tilesDown - 1);
				return;
			}
			drawTileRange(0, newMinY, maxTileX, maxTileY);
			drawTileRange(newMinX, newMinY, tilesAcross - 1, maxTileY);
		}
		else if (newMinY > maxTileY)
		{
			drawTileRange(newMinX, 0, maxTileX, maxTileY);
			drawTileRange(newMinX, newMinY, maxTileX, tilesDown - 1);
		}
		else
		{
			drawTileRange(newMinX, newMinY, maxTileX, maxTileY);
		}
	}

	public final void paint(Graphics graphics)
	{
		// An even shakeDirection shakes vertically and an odd one horizontally. Negating it keeps
		// its parity, since -3 % 2 is -1, so the axis stays the same while the side alternates.
		if (shakeFrames > 0)
		{
			int offset = GameUtil.shakeOffset(shakeDuration, shakeDirection, shakeMagnitude, shakeFrames);
			if (shakeDirection % 2 == 0)
			{
				paintAt(graphics, 0, offset);
			}
			else
			{
				paintAt(graphics, offset, 0);
			}
			shakeFrames--;
			shakeDirection = (byte)(-shakeDirection);
		}
		else
		{
			paintAt(graphics, 0, 0);
		}
	}

	private void paintAt(Graphics graphics, int ox, int oy)
	{
		// The caller's clip is saved here and restored before the borders are drawn.
		screenOffsetX = (byte)ox;
		screenOffsetY = (byte)oy;
		int bx = graphics.getClipX();
		int by = graphics.getClipY();
		int bw = graphics.getClipWidth();
		int bh = graphics.getClipHeight();
		// Limits drawing to the map area, so buffer tiles beyond the view do not show.
		graphics.clipRect(originX, originY, drawWidth, drawHeight);
		int drawX = ox + originX;
		int drawY = oy + originY;
		if (drawFrame)
		{
			// The ring is copied in four pieces so that buffer pixel subTileX, subTileY lands at
			// the view's corner. With bufferWidth 192 and subTileX 40, source columns 40..191 go
			// to drawX and columns 0..39 go to drawX + 152.
			GameUtil.drawImagePart(graphics, backBuffer, subTileX, subTileY, bufferWidth - subTileX, bufferHeight - subTileY, drawX, drawY);
			GameUtil.drawImagePart(graphics, backBuffer, subTileX, 0, bufferWidth - subTileX, subTileY, drawX, drawY + bufferHeight - subTileY);
			GameUtil.drawImagePart(graphics, backBuffer, 0, 0, subTileX, subTileY, drawX + bufferWidth - subTileX, drawY + bufferHeight - subTileY);
			GameUtil.drawImagePart(graphics, backBuffer, 0, subTileY, subTileX, bufferHeight - subTileY, drawX + bufferWidth - subTileX, drawY);
		}
		// Offsets that turn world pixels into screen pixels for sprites.
		int offsetX = drawX - scrollX;
		int offsetY = drawY - scrollY;
		// Only layer 3 is drawn. When layerFlags[3] and drawFrame are both set, each sprite is
		// followed by the layer-2 map sprites that overlap its tiles, clipped to the sprite's box,
		// so those map sprites cover it.
		for (int layer = 3; layer <= 3; layer++)
		{
			boolean[] layerFlags = map.layerFlags[layer];
			boolean depthSort = layerFlags[3] && drawFrame;
			Sprite[] sprites = layers[layer];
			for (int i = 0; i < sprites.length; i++)
			{
				Sprite sprite = sprites[i];
				sprite.draw(graphics, offsetX, offsetY);
				if (depthSort)
				{
					int rx = graphics.getClipX();
					int ry = graphics.getClipY();
					int rw = graphics.getClipWidth();
					int rh = graphics.getClipHeight();
					graphics.clipRect(sprite.x + sprite.offsetX + offsetX, sprite.y + sprite.offsetY + offsetY - sprite.lift, sprite.width(), sprite.height());
					int startTileX = (sprite.x + sprite.offsetX) / map.tileWidth;
					int startTileY = (sprite.y + sprite.offsetY) / map.tileHeight;
					int endTileX = (sprite.x + sprite.offsetX + sprite.width() - 1) / map.tileWidth;
					int endTileY = (sprite.y + sprite.offsetY + sprite.height() - 1) / map.tileHeight;
					if (layerFlags[2])
					{
						drawTileLayer(graphics, offsetX, offsetY, startTileX, startTileY, endTileX, endTileY, 2);
					}
					graphics.setClip(rx, ry, rw, rh);
				}
			}
		}
		graphics.setClip(bx, by, bw, bh);
		// Black bars fill the padding around a map smaller than the view.
		if (drawWidth < viewWidth)
		{
			graphics.setColor(0);
			graphics.fillRect(viewX, originY, padLeft, viewHeight - padTop);
			graphics.fillRect(originX + drawWidth, viewY, viewWidth - padLeft - drawWidth, padTop + drawHeight);
		}
		if (drawHeight < viewHeight)
		{
			graphics.setColor(0);
			graphics.fillRect(viewX, viewY, padLeft + drawWidth, padTop);
			graphics.fillRect(originX, originY + drawHeight, viewWidth - padLeft, viewHeight - padTop - drawHeight);
		}
	}

	/**
	 * Draws straight onto the screen the targetLayer map sprites that overlap map tiles
	 * startTileX..endTileX by startTileY..endTileY. It widens the scan by the map's margins, as
	 * drawTileRange does. Here originX and originY are world-to-screen offsets, not the fields.
	 */
	private final void drawTileLayer(Graphics graphics, int originX, int originY, int startTileX, int startTileY, int endTileX, int endTileY, int targetLayer)
	{
		int minTx = startTileX;
		int maxTx = endTileX;
		int minTy = startTileY;
		int maxTy = endTileY;
		if ((startTileY -= map.marginTop) < 0)
		{
			startTileY = 0;
		}
		int rowDrawY = originY + startTileY * map.tileHeight;
		if ((endTileY += map.marginBottom) >= map.mapTilesY)
		{
			endTileY = map.mapTilesY - 1;
		}
		if ((startTileX -= map.marginLeft) < 0)
		{
			startTileX = 0;
		}
		int drawX0 = originX + startTileX * map.tileWidth;
		if ((endTileX += map.marginRight) >= map.mapTilesX)
		{
			endTileX = map.mapTilesX - 1;
		}
		for (int row = startTileY; row <= endTileY; row++)
		{
			int currentDrawX = drawX0;
			for (int col = startTileX; col <= endTileX; col++)
			{
				if (map.hasSpriteAt(col, row))
				{
					int spriteId = map.spriteIndexAt(col, row);
					byte[] spriteDef = map.spriteDefs[spriteId];
					if (targetLayer == spriteDef[5] && col - spriteDef[8] <= maxTx && col + spriteDef[2] + spriteDef[8] > minTx && row - spriteDef[7] <= maxTy && row + spriteDef[3] > minTy)
					{
						map.spriteTiles.draw(graphics, spriteId, currentDrawX, rowDrawY, map.tileWidth * spriteDef[2], map.tileHeight * spriteDef[3] - spriteDef[4], map.spriteRotationAt(col, row), Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				currentDrawX += map.tileWidth;
			}
			rowDrawY += map.tileHeight;
		}
	}

	/**
	 * The frame count is kept as the duration and sets the number of remaining shake frames, from
	 * which the offset decays.
	 */
	public final void setShake(int direction, int frames, int magnitude)
	{
		// Values are stored as bytes, so a frame count above 127 becomes negative and paint then
		// skips the shake.
		shakeDirection = (byte)direction;
		shakeDuration = (byte)frames;
		shakeMagnitude = (byte)magnitude;
		shakeFrames = shakeDuration;
	}
}
