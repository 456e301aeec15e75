/* Stand-in for Xaero's Minimap info display compiler: only the type a highlighter's tooltip method takes. */
package xaero.hud.minimap.info.render.compile;

public final class InfoDisplayCompiler {
}
