import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image from the resource file, cut into frames stacked from top to bottom.
final class Widget {
	private byte[] data;
	private int frames;
	private Image image;

	private Widget(byte[] data, int frames) {
		this.data = data;
		this.frames = frames;
	}

	// Opens the resource file, read in chunks named name + 'A', 'B', ...
	static void load(String name) {
		GameCore.loadResources(name);
	}

	// The low six bits of style give the number of frames; 64 is the flag Game adds.
	static Widget create(int entry, int style) {
		// Style 65 (64 | 1) gives 1 frame. Style 0 also gives 1, since 0 frames would divide by
		// zero in getFrameHeight.
		int frames = style & 63;
		return new Widget(GameCore.readEntry(entry), frames < 1 ? 1 : frames);
	}

	void activate() {
		this.image = Image.createImage(this.data, 0, this.data.length);
		// The bytes are dropped once the image exists, so activate works only once.
		this.data = null;
	}

	int getFrameHeight() {
		// Rows left over by the division are never drawn: an image 100 high with 3 frames gives
		// frames 33 high.
		return this.image.getHeight() / this.frames;
	}

	void drawFrame(Graphics g, int x, int y, int frame, int flags) {
		int h = getFrameHeight();
		g.drawRegion(this.image, 0, frame * h, this.image.getWidth(), h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Anchor 0x600 is the only one used: the first frame centred on (x, y).
	static void draw(Graphics g, Widget widget, int x, int y, int anchor) {
		if (widget == null) {
			return;
		}
		widget.drawFrame(g, x - (widget.image.getWidth() >> 1), y - (widget.getFrameHeight() >> 1), 0, 0);
	}
}
