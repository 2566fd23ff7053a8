public class Entry {
  String key;
  String info;
  short weight;
}
