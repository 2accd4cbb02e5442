/*
 * Subclasses the podcast programme type without adding any field or method, so its instances can
 * be told apart from plain Programme objects only by their runtime type.
 */
package hk.org.brareto.onthego.model;

public class DummyPodcastListProgramme extends PodcastListJson.Programme{}
