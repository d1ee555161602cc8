/*
 * Simple bean with public fields defaulting to 23 and "hello". toString joins them with a space;
 * for example, new TestPojo(5) gives "5 hello".
 */
package de.dfki.delight.example;

public class TestPojo {
	
	public int number = 23;
	public String string = "hello";
	
	public TestPojo() {
		
	}

	public TestPojo(final int number) {
		this.number = number;
	}

	public TestPojo(final int number, final String string) {
		this.number = number;
		this.string = string;
	}

	public int getNumber() {
		return number;
	}

	public String getString() {
		return string;
	}
	
	@Override
	public boolean equals(Object o) {
		final TestPojo other = (TestPojo) o;
		// Equal when both number and string match, so two default instances are equal.
		return other.number == this.number && this.string.equals(other.string);

	}
	
	@Override
	public String toString() {
		return this.number + " " + this.string;
	}

}
