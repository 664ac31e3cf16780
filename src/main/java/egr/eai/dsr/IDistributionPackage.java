/*
 * Describes one distributable package: its kind, data directory, package id and manufacturer.
 */
package egr.eai.dsr;

import egr.eai.util.PackageId;

import java.nio.file.Path;

public interface IDistributionPackage {

	public enum Type {
		Manufacturer, Program, Miscellaneous;

		/**
		 * Maps only the exact lowercase words manufacturer, program and misc to constants. Any
		 * other text throws IllegalArgumentException, and a null value makes the switch throw
		 * NullPointerException.
		 */
		public static Type fromCSVString(String value) {
			switch (value) {
			case "manufacturer":
				return Manufacturer;
			case "program":
				return Program;
			case "misc":
				return Miscellaneous;
			default:
				throw new IllegalArgumentException("invalid distribution package type");
			}
		}
	}

	Type getType();

	Path getDataDirectory();

	PackageId getPackageId();

	String getManufacturer();
}
