package gui;

/**
 * Screwdriver models a program can be set to.
 */
public enum ScrewdriverModel {
  /**
   * Constant names double as speed bounds bundle keys through toString.
   */
  NATO15, NATO50;
}
