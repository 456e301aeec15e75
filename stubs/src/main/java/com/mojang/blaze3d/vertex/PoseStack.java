/* Stand-in for Minecraft's PoseStack: a stack of JOML transforms. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

import org.joml.Matrix4f;

public class PoseStack {
	private final ArrayDeque<Pose> stack = new ArrayDeque<>();

	public PoseStack() { stack.push(new Pose(new Matrix4f())); }

	public Pose last() { return stack.peek(); }

	public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose()))); }

	public void popPose() {
		if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
		stack.pop();
	}

	public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }

	public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }

	public record Pose(Matrix4f pose) {}
}
