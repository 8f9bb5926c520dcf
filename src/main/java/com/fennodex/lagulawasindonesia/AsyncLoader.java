package com.fennodex.lagulawasindonesia;

/**
 * A service or task that loads data for a screen in the background.
 */
public interface AsyncLoader {
}
