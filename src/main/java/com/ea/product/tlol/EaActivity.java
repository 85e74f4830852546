package com.ea.product.tlol;

/**
 * The launcher activity of the product; all of its work is the layer's EaActivity.
 */
public class EaActivity extends com.ea.android.eadroid.core.EaActivity {
}
