/*
 * Holds, without setters, the three paths that MixAudioTask passes to AudioMixer: the source
 * video, the audio track to mix in, and the path the mixed video is written to.
 */
package com.teldadex.instaveme.video.audio;

public final class MixAudioParameters
{
	private String inputVideoFilePath;
	private String inputAudioFilePath;
	private String outputVideoFilePath;
	
	public MixAudioParameters(String inputVideoFilePath, String inputAudioFilePath, String outputVideoFilePath)
	{
		this.inputVideoFilePath = inputVideoFilePath;
		this.inputAudioFilePath = inputAudioFilePath;
		this.outputVideoFilePath = outputVideoFilePath;
	}
	
	public String getInputVideoFilePath()
	{
		return inputVideoFilePath;
	}
	
	public String getInputAudioFilePath()
	{
		return inputAudioFilePath;
	}
	
	public String getOutputVideoFilePath()
	{
		return outputVideoFilePath;
	}
}
