// Stand-in for Minecraft 1.12.2's ScreenShotHelper: saves the frame as a PNG in the game folder's screenshots
// folder. The stand-in has no renderer, so the picture is blank (black), of the display size.
package net.minecraft.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

public class ScreenShotHelper {
    /** saveScreenshot: the file is named by the caller, or by the date and time when the name is null. */
    public static ITextComponent func_148259_a(File gameDirectory, String screenshotName, int width, int height,
            Framebuffer buffer) {
        File folder = new File(gameDirectory, "screenshots");
        folder.mkdirs();
        // Two unnamed shots in one second overwrite each other here, where the game adds a _1, _2
        // suffix to keep both.
        File file = new File(folder, screenshotName != null ? screenshotName
                : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        try {
            ImageIO.write(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB),
                    "png", file);
            return new TextComponentTranslation("screenshot.success", file.getName());
        } catch (IOException e) {
            return new TextComponentTranslation("screenshot.failure", e.getMessage());
        }
    }
}
