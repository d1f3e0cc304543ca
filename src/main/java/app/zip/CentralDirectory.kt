package app.zip

/** Where a zip file's central directory lies: its size and its offset in the file. */
class CentralDirectory {
    var size = 0L
    var offset = 0L
}
