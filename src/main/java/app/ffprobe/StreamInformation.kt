package app.ffprobe

import org.json.JSONObject

/** One stream of a probed media file, with ffprobe's properties for it. */
class StreamInformation(val properties: JSONObject)
