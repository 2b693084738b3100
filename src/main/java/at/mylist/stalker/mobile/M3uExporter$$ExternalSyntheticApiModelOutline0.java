/*
 * Declares an empty final class with no fields or methods.
 */
package at.mylist.stalker.mobile;

public final /* synthetic */ class M3uExporter$$ExternalSyntheticApiModelOutline0 {
}
