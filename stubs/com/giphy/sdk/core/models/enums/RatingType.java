// Stand-in for the Giphy SDK's content rating (com.giphy.sdk:ui, not served); unrated asks for all.
package com.giphy.sdk.core.models.enums;

public enum RatingType {
    g, pg, r, unrated
}
