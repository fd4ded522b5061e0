package android.support.v4.view;

/**
 * Vertical version of PagerAdapter
 * 
 * Subclass PagerAdapter to use different width and height of page
 *
 */
public abstract class PagerAdapterVertical extends PagerAdapter {
	
	/**
     * set item height
     * 
     * @param position
     * @return item height
     */
    public float getPageHeight(int position) {
        // Fraction of the pager height one page takes; 1 makes each page fill the pager.
        return 1.f; // view pager height
    }
	
	// Page width is not used by a vertical pager, so reject it.
    @Override
    public float getPageWidth(int position) {
        throw new UnsupportedOperationException("not supported");
    }

}
