// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.render.iapi;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Loads and caches the icons of one package. A subclass names the folder, relative to its own
 * package, that holds its image files; an icon is asked for by its file name in that folder
 * (which may hold a sub folder, as in "tree/Number_20.png").
 * <p>
 * An image that cannot be found gives a transparent icon of the size its name gives
 * ("Gear_20x20.png" is 20x20, "Add_20.png" is 20x20, no size is 16x16), so a missing file never
 * stops the caller.
 */
public abstract class AbstractImages
{
    private static final int DEFAULT_SIZE = 16;

    /** Width and height, as in "spacer_4x16". */
    private static final Pattern WIDTH_BY_HEIGHT = Pattern.compile("(?<!\\d)(\\d{1,4})\\s*[xX]\\s*(\\d{1,4})(?!\\d)");

    /** A single number, as in "Add_20" or "Import Refresh 28". */
    private static final Pattern SINGLE_SIZE = Pattern.compile("(?<!\\d)(\\d{1,4})(?!\\d)");

    private final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

    /**
     * @return the folder of the image files, relative to the package of the subclass
     */
    public abstract String getImagePath();

    /**
     * @param name the file name of the image inside the image folder
     * @return the icon, loaded once and then shared
     */
    public ImageIcon getIcon(String name)
    {
        return icons.computeIfAbsent(name, this::loadIcon);
    }

    private ImageIcon loadIcon(String name)
    {
        URL url = getClass().getResource(getResourceName(name));
        if (url != null)
        {
            ImageIcon icon = new ImageIcon(url);
            if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0)
            {
                return icon;
            }
        }
        return createBlankIcon(name);
    }

    private String getResourceName(String name)
    {
        String path = getImagePath();
        if (path == null || path.isEmpty())
        {
            return name;
        }
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    private static ImageIcon createBlankIcon(String name)
    {
        int[] size = getSizeFromName(name);
        ImageIcon icon = new ImageIcon(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB));
        icon.setDescription(name);
        return icon;
    }

    /**
     * Reads the size from the last number (or number pair) of the file name, without its folder
     * and extension.
     */
    static int[] getSizeFromName(String name)
    {
        String base = name.substring(name.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        if (dot > 0)
        {
            base = base.substring(0, dot);
        }

        int[] size = null;
        Matcher pair = WIDTH_BY_HEIGHT.matcher(base);
        while (pair.find())
        {
            size = new int[] { Integer.parseInt(pair.group(1)), Integer.parseInt(pair.group(2)) };
        }
        if (size == null)
        {
            Matcher single = SINGLE_SIZE.matcher(base);
            while (single.find())
            {
                int n = Integer.parseInt(single.group(1));
                size = new int[] { n, n };
            }
        }
        if (size == null || size[0] <= 0 || size[1] <= 0 || size[0] > 512 || size[1] > 512)
        {
            size = new int[] { DEFAULT_SIZE, DEFAULT_SIZE };
        }
        return size;
    }
}
