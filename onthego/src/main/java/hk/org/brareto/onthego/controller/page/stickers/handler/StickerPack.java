/*
 * Holds one sticker pack's metadata and sticker list. StickerContentProvider reads it through the
 * getters to build cursor rows and to decide which files may be opened. Identifier, name and
 * publisher are fixed at construction. The tray file, links, websites and stickers can be replaced
 * later through setters.
 */
package hk.org.brareto.onthego.controller.page.stickers.handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as StickerContentProvider hands it to WhatsApp. The tray image and the stickers
 * are kept by file name; the files lie in StickerContentProvider.getStickerDirectory.
 */
public class StickerPack {
  /**
   * The key findPack compares exactly, and the id that appears in metadata/{id}, stickers/{id} and
   * stickers_asset/{id}/… URIs.
   */
  private final String identifier;
  private final String name;
  private final String publisher;
  /**
   * A bare file name, not a path. openAssetFile compares the requested name against it.
   */
  private String trayImageFile;
  private String iosAppStoreLink;
  private String androidPlayStoreLink;
  private String publisherWebsite;
  private String privacyPolicyWebsite;
  private String licenseAgreementWebsite;
  /**
   * Starts empty, so getStickers returns an empty list rather than null until setStickers replaces
   * it. The list is stored and returned as the same object, so edits by a caller show through.
   */
  private List<Sticker> stickers = new ArrayList<>();
  private boolean isWhitelisted;

  public StickerPack(String identifier, String name, String publisher, String trayImageFile) {
    this.identifier = identifier;
    this.name = name;
    this.publisher = publisher;
    this.trayImageFile = trayImageFile;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getName() {
    return name;
  }

  public String getPublisher() {
    return publisher;
  }

  public String getTrayImageFile() {
    return trayImageFile;
  }

  public void setTrayImageFile(File trayImageFile) {
    // Keeps only the last path element. For example, a File at …/files/stickers/tray.webp stores
    // "tray.webp", which the provider then opens from the stickers directory.
    this.trayImageFile = trayImageFile.getName();
  }

  public String getIosAppStoreLink() {
    return iosAppStoreLink;
  }

  public void setIosAppStoreLink(String iosAppStoreLink) {
    this.iosAppStoreLink = iosAppStoreLink;
  }

  public String getAndroidPlayStoreLink() {
    return androidPlayStoreLink;
  }

  public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
    this.androidPlayStoreLink = androidPlayStoreLink;
  }

  public String getPublisherWebsite() {
    return publisherWebsite;
  }

  public void setPublisherWebsite(String publisherWebsite) {
    this.publisherWebsite = publisherWebsite;
  }

  public String getPrivacyPolicyWebsite() {
    return privacyPolicyWebsite;
  }

  public void setPrivacyPolicyWebsite(String privacyPolicyWebsite) {
    this.privacyPolicyWebsite = privacyPolicyWebsite;
  }

  public String getLicenseAgreementWebsite() {
    return licenseAgreementWebsite;
  }

  public void setLicenseAgreementWebsite(String licenseAgreementWebsite) {
    this.licenseAgreementWebsite = licenseAgreementWebsite;
  }

  public List<Sticker> getStickers() {
    return stickers;
  }

  public void setStickers(List<Sticker> stickers) {
    this.stickers = stickers;
  }

  public void setIsWhitelisted(boolean isWhitelisted) {
    this.isWhitelisted = isWhitelisted;
  }
}
