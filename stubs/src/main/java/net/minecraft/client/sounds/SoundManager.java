/* Stand-in for Minecraft's SoundManager: plays nothing; each sound is noted in the frame recorder so the frame dump lists it. */
package net.minecraft.client.sounds;

import stubs.client.FrameRecorder;

public class SoundManager {
	public void play(String sound) {
		FrameRecorder.sound(sound);
	}
}
