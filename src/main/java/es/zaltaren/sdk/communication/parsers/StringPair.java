/*
 * Holds two nullable strings and compares them by value.
 */
package es.zaltaren.sdk.communication.parsers;

public final class StringPair {

  public String first;
  private String tag;
  public String second;

  public StringPair(String first, String second) {
    this.first = first;
    // tag is private and set only here, always to null, so in practice equals and hashCode depend
    // on first and second alone.
    this.tag = null;
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because getClass is compared, only another StringPair can be equal.
    if (o == null || getClass() != o.getClass()) return false;

    StringPair tagPair = (StringPair) o;

    if (first != null ? !first.equals(tagPair.first) : tagPair.first != null) return false;
    if (tag != null ? !tag.equals(tagPair.tag) : tagPair.tag != null) return false;
    return second != null ? second.equals(tagPair.second) : tagPair.second == null;
  }

  @Override
  public int hashCode() {
    int result = first != null ? first.hashCode() : 0;
    result = 31 * result + (tag != null ? tag.hashCode() : 0);
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }

  /**
   * Returns an empty string whatever the contents.
   */
  @Override public String toString() {
    return "";
  }

}
