/*
 * Stand-in for the ColdFusion server's image service: an image object around a BufferedImage,
 * made new, resized, or converted from a path, bytes or Base64.
 */
package coldfusion.osgi.services;

import jakarta.servlet.jsp.PageContext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import coldfusion.util.Utils;

public class ImageService {

	public static class Image {
		private BufferedImage bufferedImage;

		public Image(BufferedImage bufferedImage) {
			this.bufferedImage = bufferedImage;
		}

		public BufferedImage getBufferedImage() {
			return bufferedImage;
		}
	}

	public Object newImage(Object source, Object options) {
		if (source instanceof Image) {
			BufferedImage src = ((Image) source).getBufferedImage();
			BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = copy.createGraphics();
			g.drawImage(src, 0, 0, null);
			g.dispose();
			return new Image(copy);
		}
		return new Image((BufferedImage) source);
	}

	public void resize(Object image, String width, String height, String interpolation) {
		Image img = (Image) image;
		int w = (int) Double.parseDouble(width);
		int h = (int) Double.parseDouble(height);
		BufferedImage resized = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img.bufferedImage, 0, 0, w, h, null);
		g.dispose();
		img.bufferedImage = resized;
	}

	public boolean isImage(Object image) {
		return image instanceof Image;
	}

	// a path (relative to the page), bytes, or Base64 text when isBase64
	public Object convertImage(Object image, boolean isBase64, PageContext pageContext) throws IOException {
		if (image instanceof Image) {
			return image;
		}
		BufferedImage img;
		if (image instanceof byte[]) {
			img = ImageIO.read(new ByteArrayInputStream((byte[]) image));
		} else if (isBase64) {
			String data = String.valueOf(image);
			data = data.substring(data.indexOf(',') + 1);
			img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
		} else {
			img = ImageIO.read(new File(Utils.getFileFullPath(String.valueOf(image), pageContext, true)));
		}
		if (img == null) {
			throw new IOException("Not an image: " + image);
		}
		return new Image(img);
	}
}
