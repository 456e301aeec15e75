/* Stand-in for Minecraft's BufferBuilder: gathers quads (four vertices each: position through the pose, colour, uv) and hands each quad to the frame recorder under its source. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import stubs.client.FrameRecorder;

public class BufferBuilder implements VertexConsumer {
	private final String source;
	private final GpuTextureView texture;
	private float[] x, y, u, v;
	private int[] argb;
	private int vertex = 3;

	/** Quads are recorded under source (null: the texture's label), drawn with texture (may be null). */
	public BufferBuilder(String source, GpuTextureView texture) {
		this.source = source != null ? source : texture == null ? "untextured" : texture.label();
		this.texture = texture;
	}

	/** Starts a vertex; the fourth of a quad hands the quad to the recorder, whose colour and uv follow in place. */
	@Override
	public BufferBuilder addVertex(Matrix4f pose, float px, float py, float pz) {
		if (vertex == 3) {
			x = new float[4]; y = new float[4]; u = new float[4]; v = new float[4];
			// A vertex given no setColor stays opaque white here, whereas Minecraft's
			// BufferBuilder rejects a vertex that is missing an element its format needs.
			argb = new int[] {-1, -1, -1, -1};
			vertex = -1;
		}
		vertex++;
		Vector3f at = pose.transformPosition(px, py, pz, new Vector3f());
		x[vertex] = at.x;
		y[vertex] = at.y;
		if (vertex == 3) FrameRecorder.quad(source, texture == null ? null : texture.image(), x, y, u, v, argb);
		return this;
	}

	@Override
	public BufferBuilder setColor(float red, float green, float blue, float alpha) {
		argb[vertex] = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
		return this;
	}

	@Override
	public BufferBuilder setUv(float tu, float tv) {
		u[vertex] = tu;
		v[vertex] = tv;
		return this;
	}

	private static int channel(float value) { return Math.round(Math.clamp(value, 0F, 1F) * 255); }
}
