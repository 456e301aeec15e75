/* Stand-in for Xaero's Minimap CustomRenderTypes: the GUI render types its renderers batch by (texture sampling nearest or bilinear). */
package xaero.common.graphics;

public final class CustomRenderTypes {
	public static final String GUI_NEAREST = "gui_nearest", GUI_BILINEAR = "gui_bilinear";

	private CustomRenderTypes() {}
}
