/*
 * Property definition that also carries a media type and size, length, width and height values,
 * read from the matching attributes of a project Property element.
 */
package app.project;

public final class DropZonePropertyDef extends PropertyDef {
	public String mediaType;
	public int size;
	public int length;
	public int width;
	public int height;
	@Override
	public final PropertyDef clone()
	{
		// The base clone creates the instance through getClass(), so the cast holds; the extra
		// fields are then copied.
		DropZonePropertyDef d = (DropZonePropertyDef)super.clone();
		d.mediaType = mediaType;
		d.size = size;
		d.length = length;
		d.width = width;
		d.height = height;
		return d;
	}
	public final String getMediaType() {
		return mediaType;
	}
	public final int getSize() {
		return size;
	}
	public final int getWidth() {
		return width;
	}
	public final int getHeight() {
		return height;
	}
}
