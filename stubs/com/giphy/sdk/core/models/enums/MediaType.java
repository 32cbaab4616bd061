// Stand-in for the Giphy SDK's media type (com.giphy.sdk:ui, not served): only GIFs are asked for.
package com.giphy.sdk.core.models.enums;

public enum MediaType {
    gif
}
