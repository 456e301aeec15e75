/* Stand-in for Minecraft's PoseStack: the current JOML transform, moved and scaled in place. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
	private final Pose pose = new Pose(new Matrix4f());

	public Pose last() { return pose; }

	public void translate(double x, double y, double z) { pose.pose().translate((float) x, (float) y, (float) z); }

	public void scale(float x, float y, float z) { pose.pose().scale(x, y, z); }

	public record Pose(Matrix4f pose) {}
}
