package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hk.org.brareto.onthego.controller.page.stickers.handler.Sticker;

/**
 * Makes the stickers of a pack from their image files in the sticker directory.
 */
public class StickerBuilder {

  public static List<Sticker> fromFiles(List<File> files) {
    List<Sticker> stickers = new ArrayList<>();
    for (File file : files) {
      stickers.add(new Sticker(file.getName()));
    }
    return stickers;
  }
}
