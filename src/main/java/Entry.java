/**
 * Name, description and price fields shared by its subclasses.
 */
public class Entry {
  String name;
  String description;
  short price;
}
