package hk.org.brareto.onthego.controller.page.stickers.handler;

/**
 * One sticker of a pack: the name of its image file in StickerContentProvider.getStickerDirectory.
 */
public class Sticker {
  private final String imageFileName;

  public Sticker(String imageFileName) {
    this.imageFileName = imageFileName;
  }

  public String getImageFileName() {
    return imageFileName;
  }
}
