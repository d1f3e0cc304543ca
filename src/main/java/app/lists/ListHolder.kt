package app.lists

import app.ffprobe.StreamInformation

/** What ffprobe found in a media file: its streams. */
class ListHolder(val streams: List<StreamInformation>)
