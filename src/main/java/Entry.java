public class Entry {
  String key;
  String value;
  short weight;
}
