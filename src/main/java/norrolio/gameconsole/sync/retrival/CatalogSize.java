/*
 * Mutable width and height pair; both retrieval strategies put Width first, then Height, into the
 * catalog path or URL.
 */
package norrolio.gameconsole.sync.retrival;

public class CatalogSize {
	public int Width;
	public int Height;
}
