/*
 * Wraps an LCDUI Image as either the whole picture or one tile of it. split makes tile objects
 * that share the source Image and keep only a pixel offset and size. drawRegion draws that
 * rectangle, and drawFull draws the whole shared image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {

	public short width;
	public short height;
	private Image image;
	private int offsetX;
	private int offsetY;

	public ImageStrip(String file)
	{
		// If decoding fails, image stays null and width and height stay 0.
		byte[] byteArray = MainCanvas.loadResourceBytes(file);

		try
		{
			this.image = Image.createImage(byteArray, 0, byteArray.length);
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		}
		catch (Exception e)
		{
		}
	}

	public ImageStrip(byte[] byteArray)
	{
		try
		{
			this.image = Image.createImage(byteArray, 0, byteArray.length);
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tile offsets are whole tile steps: column 2 with width 32 starts at x 64.
	 */
	private ImageStrip(ImageStrip source, int column, int row, int width, int height)
	{
		this.width = (short) width;
		this.height = (short) height;
		this.image = source.image;
		this.offsetX = column * width;
		this.offsetY = row * height;
	}

	public final ImageStrip[] splitColumns(int columns)
	{
		// A 96-pixel-wide strip split into 4 columns gives 24-pixel tiles at the full height.
		return this.split(this.width / columns, this.height);
	}

	public final ImageStrip[] split(int width, int height)
	{
		// Integer division drops leftover pixels, and tiles are stored row by row: a 96x32 image
		// split 32x32 gives 3 tiles at x 0, 32 and 64.
		int columns = this.width / width;
		int rows = this.height / height;
		ImageStrip[] sprites = new ImageStrip[columns * rows];
		int index = 0;

		for (int row = 0; row < rows; ++row)
		{
			for (int column = 0; column < columns; ++column)
			{
				sprites[index++] = new ImageStrip(this, column, row, width, height);
			}
		}

		return sprites;
	}

	public final void drawRegion(Graphics g, int x, int y)
	{
		// Anchor 20 is Graphics.TOP | LEFT, so x and y place the tile's top-left corner.
		g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, 0, x, y, 20);
	}

	public final void drawFull(Graphics g, int x, int y)
	{
		// Ignores the tile offset and size, so on a tile it draws the whole source image.
		g.drawImage(this.image, x, y, 20);
	}

}
