package se.obvonia.android.mobitime.map.vtm;

import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Thunderforest's transport map tiles; the tile path with the API key is set through the builder.
 */
public class ThunderForestTileSource extends BitmapTileSource {

    public static final String DEFAULT_URL = "https://tile.thunderforest.com/transport";

    public static class Builder<T extends Builder<T>> extends BitmapTileSource.Builder<T> {

        public Builder() {
            // The builder starts with the default url.
            url(DEFAULT_URL);
        }

        @Override
        public ThunderForestTileSource build() {
            return new ThunderForestTileSource(this);
        }
    }

    protected ThunderForestTileSource(Builder<?> builder) {
        super(builder);
    }

    /**
     * Builder is generic in itself, so a raw new Builder() is returned.
     */
    @SuppressWarnings("rawtypes")
    public static Builder<?> builder() {
        return new Builder();
    }
}
