/*
 * Subclass that creates the AccountHolder before the parent onCreate, which reads preferences
 * during startup.
 */
package hk.org.brareto.onthego.controller;

import unnamed.AccountHolder;

public final class OnTheGoApplication_ extends OnTheGoApplication {

  @Override
  public void onCreate() {
    initPreferences();
    super.onCreate();
  }

  public final void initPreferences() {
    preferences = new AccountHolder(this);
  }
}
