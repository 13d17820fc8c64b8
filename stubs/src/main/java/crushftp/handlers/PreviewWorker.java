package crushftp.handlers;

/*
 * Stand-in for the host's preview renderer. Images that ImageIO reads get a PNG thumbnail
 * (at most 160 pixels wide or high) written in a "previews" folder beside them, and the metainfo
 * gets their width, height and the thumbnail's path.
 */

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PreviewWorker {

	public Properties prefs = new Properties();

	public PreviewWorker() {
		prefs.put("preview_enabled", "true");
		prefs.put("preview_debug", "false");
		prefs.put("preview_command_line", "ImageIO");
	}

	/** Whether the file's extension is one ImageIO reads. */
	public boolean checkExtension(String name, Properties item) {
		String ext = name.indexOf(".") >= 0 ? name.substring(name.lastIndexOf(".") + 1).toLowerCase() : "";
		for (String suffix : ImageIO.getReaderFileSuffixes()) {
			if (suffix.equalsIgnoreCase(ext)) return true;
		}
		return false;
	}

	/** Writes the item's thumbnail (into previewFolder, or a "previews" folder beside the file). */
	public void doConvert(GenericClient c, Properties item, String previewFolder, boolean unused1, Properties metainfo, boolean unused2) throws Exception {
		VRL vrl = new VRL(item.getProperty("url"));
		InputStream in = c.download(vrl.getPath(), 0, -1, true);
		BufferedImage image;
		try {
			image = ImageIO.read(in);
		} finally {
			in.close();
		}
		if (image == null) throw new Exception("Not a readable image: " + vrl.getName());
		double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		File folder = new File(previewFolder != null ? previewFolder : Common.all_but_last(vrl.getPath()) + "previews/");
		folder.mkdirs();
		File f = new File(folder, vrl.getName() + "_thumb.png");
		ImageIO.write(thumb, "png", f);
		metainfo.put("width", String.valueOf(image.getWidth()));
		metainfo.put("height", String.valueOf(image.getHeight()));
		metainfo.put("preview_path", f.getPath());
	}
}
