package ftcore.valueObjects;

import ftcore.FTResponse;

/**
 * Metadata of a stored resource file: Hash, Extension, PixelWidth, PixelHeight, Size, Name and
 * TakenOn. It is the answer to an upload and the form a resource takes inside other messages.
 */
public class FTResponseResource extends FTResponse {
}
