/* Stand-in for Xaero's World Map screen (GuiMap): draws the explored map around a camera that follows the player or is moved, with zoom, clicks and keys. */
package xaero.map.gui;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.element.HoveredMapElementHolder;
import xaero.map.graphics.CustomRenderTypes;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.radar.tracker.PlayerTrackerMapElementRenderer;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;

public class GuiMap extends Screen {
	public static final double MIN_SCALE = 0.0625, MAX_SCALE = 16;
	/** The map screen's own UI is hidden (its hide key toggles it). */
	public static boolean hiddenUI;
	/** Whether the camera follows the player; moving it detaches it. */
	private static boolean attachedCamera = true;
	public boolean waypointMenu, playersMenu;
	/** Rebuilds the screen (init) before the next frame. */
	public boolean shouldReinit;
	private final MapProcessor mapProcessor;
	private final PlayerTrackerMapElementRenderer playerTracker = new PlayerTrackerMapElementRenderer();
	private final GuiCaveModeOptions caveModeOptions = new GuiCaveModeOptions();
	private final GuiMapSwitching mapSwitchingGui = new GuiMapSwitching();
	private double cameraX, cameraZ, scale = 1;
	/** Block x, z to move the camera to on the next frame, or null. */
	private int[] cameraDestination;
	private int mouseBlockPosX, mouseBlockPosZ;
	private ResourceKey<Level> mouseBlockDim;
	private HoveredMapElementHolder<?, ?> viewed;
	private GuiRightClickMenu rightClickMenu;
	private boolean hopMenu;

	public GuiMap(MapProcessor mapProcessor) {
		super(Component.literal("World Map"));
		this.mapProcessor = mapProcessor;
	}

	public MapProcessor getMapProcessor() { return mapProcessor; }

	@Override
	public void init() {
		shouldReinit = false;
		rightClickMenu = null;
		if (attachedCamera && minecraft.player != null) {
			cameraX = minecraft.player.getX();
			cameraZ = minecraft.player.getZ();
		}
	}

	/** Moves the camera (detached from the player) and sets the zoom: screen pixels per block. */
	public void setCamera(double x, double z, double newScale) {
		attachedCamera = false;
		cameraX = x;
		cameraZ = z;
		scale = Math.clamp(newScale, MIN_SCALE, MAX_SCALE);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (shouldReinit) init(width, height);
		if (cameraDestination != null) {
			cameraX = cameraDestination[0];
			cameraZ = cameraDestination[1];
			cameraDestination = null;
		} else if (attachedCamera && minecraft.player != null) {
			cameraX = minecraft.player.getX();
			cameraZ = minecraft.player.getZ();
		}
		mouseBlockPosX = (int) Math.floor(cameraX + (mouseX - width / 2.0) / scale);
		mouseBlockPosZ = (int) Math.floor(cameraZ + (mouseY - height / 2.0) / scale);
		mouseBlockDim = minecraft.level == null ? null : minecraft.level.dimension();
		mapProcessor.onRenderProcess(minecraft);

		graphics.fill(0, 0, width, height, 0xFF000000);
		PoseStack poseStack = new PoseStack();
		poseStack.translate(width / 2.0, height / 2.0, 0);
		poseStack.scale((float) scale, (float) scale, 1);
		WorldMap.worldMapClientOnly.setMapScreenPoseStack(poseStack);
		Matrix4f pose = poseStack.last().pose();
		drawRegions(pose);
		playerTracker.update(minecraft);
		playerTracker.render(graphics, pose, cameraX, cameraZ);
		if (!hiddenUI) {
			graphics.text(font, mouseBlockPosX + ", " + mouseBlockPosZ, width / 2 - 20, height - 10, 0xFFFFFFFF, true);
			if (rightClickMenu != null) rightClickMenu.extractRenderState(graphics, font);
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/** Draws each tile chunk texture of the visible regions (made and loaded on demand) as one quad. */
	private void drawRegions(Matrix4f pose) {
		double halfWidth = width / 2.0 / scale, halfHeight = height / 2.0 / scale;
		int minX = Math.floorDiv((int) Math.floor(cameraX - halfWidth), 512), maxX = Math.floorDiv((int) Math.floor(cameraX + halfWidth), 512);
		int minZ = Math.floorDiv((int) Math.floor(cameraZ - halfHeight), 512), maxZ = Math.floorDiv((int) Math.floor(cameraZ + halfHeight), 512);
		MultiTextureRenderTypeRendererProvider renderers = mapProcessor.getMultiTextureRenderTypeRenderers();
		MultiTextureRenderTypeRenderer renderer = renderers.getRenderer(CustomRenderTypes.GUI_NEAREST);
		try {
			for (int regionX = minX; regionX <= maxX; regionX++) {
				for (int regionZ = minZ; regionZ <= maxZ; regionZ++) {
					if (!mapProcessor.regionExists(Integer.MAX_VALUE, regionX, regionZ)) continue;
					MapRegion region = mapProcessor.getLeafMapRegion(Integer.MAX_VALUE, regionX, regionZ, true);
					if (region == null || !region.isLoaded()) continue;
					for (int x = 0; x < 8; x++)
						for (int z = 0; z < 8; z++) {
							MapTileChunk chunk = region.getChunk(x, z);
							GpuTextureView texture = chunk == null ? null : chunk.getLeafTexture().getTextureView();
							if (texture == null) continue;
							float left = (float) (chunk.getX() * 64.0 - cameraX), top = (float) (chunk.getZ() * 64.0 - cameraZ);
							BufferBuilder buffer = renderer.begin(texture);
							buffer.addVertex(pose, left, top, 0).setUv(0, 0).setColor(1F, 1F, 1F, 1F);
							buffer.addVertex(pose, left, top + 64, 0).setUv(0, 1).setColor(1F, 1F, 1F, 1F);
							buffer.addVertex(pose, left + 64, top + 64, 0).setUv(1, 1).setColor(1F, 1F, 1F, 1F);
							buffer.addVertex(pose, left + 64, top, 0).setUv(1, 0).setColor(1F, 1F, 1F, 1F);
						}
				}
			}
		} finally {
			renderers.draw(renderer);
		}
	}

	/** A click on the map itself: the right button opens the right-click menu there, any other closes it. */
	public void mapClicked(int button, int mouseX, int mouseY) {
		rightClickMenu = button == 3 ? new GuiRightClickMenu(mouseX, mouseY, mouseBlockPosX, mouseBlockPosZ) : null;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (super.mouseClicked(event, doubleClick)) return true;
		mapClicked(event.button(), (int) event.x(), (int) event.y());
		return true;
	}

	/** Dragging the map moves the camera (detached from the player). */
	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (super.mouseDragged(event, dragX, dragY)) return true;
		setCamera(cameraX - dragX / scale, cameraZ - dragY / scale, scale);
		return true;
	}

	/** Scrolling zooms the map in or out around the camera. */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
		scale = Math.clamp(scale * Math.pow(2, verticalAmount), MIN_SCALE, MAX_SCALE);
		return true;
	}

	/** Escape closes an open right-click menu first; H hides the map's own UI. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.isEscape() && rightClickMenu != null) {
			rightClickMenu = null;
			return true;
		}
		if (super.keyPressed(event)) return true;
		if (event.shortcutKey() == 'h') {
			hiddenUI = !hiddenUI;
			return true;
		}
		return false;
	}
}
