package com.box.dependencywheel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DependencyMapBuilder {

	private Map<String, Integer> classPosMap = new HashMap<String, Integer>();
	private Map<String, Integer> pkgPosMap = new HashMap<String, Integer>();
	private String[] classNames;
	private int[][] matrix;
	private int[][] pkgMatrix;
	private String[] pkgNames;

	/**
	 * @param args
	 */
	public static void main(String[] args) throws IOException {
		DependencyMapBuilder builder = new DependencyMapBuilder();
		builder.build();
	}

	/**
	 * The main method to build a dependency map recursively
	 * 
	 * @throws IOException
	 */
	public void build() throws IOException {
		File file = new File(
				"/Users/devuser/android-app/v2sdk/java/external/BoxJavaLibraryV2/src/com/box/boxjavalibv2");
		// Position 0 is reserved for the root entry, so class positions are assigned from 1.
		classPosMap.put("main.main", 0);
		// The return value is the class count, not the next free index. For example, three classes
		// get positions 1 to 3, so the arrays need length 4.
		int index = initClasses(file, 1);

		// one extra slot for the main entry
		classNames = new String[index + 1];
		for (Map.Entry<String, Integer> entry : classPosMap.entrySet()) {
			classNames[entry.getValue()] = entry.getKey();
		}

		matrix = initMatrix(classNames.length);
		handleDirectory(file);

		// convert the dependency graph to package based
		convertToPackageDependencies();

		createDependencyJSONString(pkgMatrix, pkgNames);

	}

	/**
	 * Convert class name based dependency to package name based dependency
	 */
	private void convertToPackageDependencies() {
		// init the data structures
		convertPkgNames();

		// start mapping from class dependencies to package dependencies
		convertPkgMatrix();
	}

	private void convertPkgMatrix() {
		// main's row comes over from the class matrix; index 0 here is any package
		pkgMatrix = new int[pkgNames.length][pkgNames.length];
		int height = matrix.length;
		// Assumes a square matrix with at least one row, which the reserved root entry guarantees.
		int width = matrix[0].length;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (matrix[i][j] == 1) {
					String classSrc = classNames[i];
					String classDst = classNames[j];
					String pkgSrc = getPkgNameFromClsName(classSrc);
					String pkgDst = getPkgNameFromClsName(classDst);
					// Many class edges collapse into one package edge. Classes in the same package
					// set that package's diagonal cell.
					pkgMatrix[pkgPosMap.get(pkgSrc)][pkgPosMap.get(pkgDst)] = 1;
				}
			}
		}
	}

	private void convertPkgNames() {
		pkgPosMap = new HashMap<String, Integer>();
		HashSet<String> set = new HashSet<String>();
		for (String cls : classNames) {
			set.add(getPkgNameFromClsName(cls));
		}
		pkgNames = new String[set.size()];
		int index = 0;
		// The package order follows HashSet iteration, so it is unspecified, but pkgNames and
		// pkgPosMap always agree.
		for (String pkg : set) {
			pkgNames[index] = pkg;
			pkgPosMap.put(pkg, index);
			index++;
		}
	}

	private String getPkgNameFromClsName(String clsName) {
		int index = clsName.lastIndexOf('.');
		// For example, "com.box.a.B" becomes "com.box.a". A name without a dot makes substring
		// throw.
		return clsName.substring(0, index);
	}

	/**
	 * Create JSON for dependency map and write it to a file.
	 * 
	 * @param matrix
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	private void createDependencyJSONString(int[][] matrix, String[] depNames)
			throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Swapping quotes gives single-quoted strings, and the keys below are unquoted, so the
		// output is not strict JSON.
		String depNamesJSON = mapper.writeValueAsString(depNames)
				.replace('"', '\'');

		String matrixJson = createJSONForMatrix(matrix);

		String ret = "{packageNames:" + depNamesJSON + ",matrix:" + matrixJson
				+ "}";
		try (FileOutputStream out = new FileOutputStream(new File("/Users/devuser/data.txt"))) {
			IOUtils.write(ret, out);
		}
	}

	/**
	 * Serialized JSON for matrix
	 * 
	 * @param matrix
	 * @return
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	private String createJSONForMatrix(int[][] matrix)
			throws JsonGenerationException, JsonMappingException, IOException {
		ArrayList<List<Integer>> lists = new ArrayList<List<Integer>>();
		int length = matrix.length;
		for (int i = 0; i < length; i++) {
			ArrayList<Integer> value = new ArrayList<Integer>();
			lists.add(value);
			// Columns reuse the row count, which relies on the matrix being square.
			for (int j = 0; j < length; j++) {
				value.add(matrix[i][j]);
			}
		}
		ObjectMapper mapper = new ObjectMapper();
		String value = mapper.writeValueAsString(lists);
		return value;
	}

	/**
	 * Build class position map and return length of classes
	 * 
	 * @param file
	 * @param index
	 * @return number of classes
	 */
	private int initClasses(File file, int index) {
		int num = 0;
		// listFiles returns null for a path that is not a readable directory, so the loop would
		// throw.
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".java")) {
				num++;
				classPosMap.put(getClassPath(f), index);
				index++;
			} else if (f.isDirectory()) {
				// The returned count advances the index so positions stay contiguous. A
				// subdirectory with two files starting at 5 takes 5 and 6, and the caller
				// continues at 7.
				int numInDir = initClasses(f, index);
				index += numInDir;
				num += numInDir;
			}
		}
		return num;
	}

	private int[][] initMatrix(int length) {
		int[][] matrix = new int[length][length];
		// main is treated as depending on every other entry
		for (int i = 0; i < length; i++) {
			matrix[0][i] = 1;
		}
		matrix[0][0] = 0;
		return matrix;
	}

	private void handleFile(File file) throws IOException {
		String sourceClass = getClassPath(file);
		// The file must have been registered by initClasses, or unboxing the null result throws.
		int srcpos = classPosMap.get(sourceClass);

		boolean leaveLoop = false;

		List<String> lines = FileUtils.readLines(file);
		for (String line : lines) {
			// Only exact single-type imports match a known class. The scan stops at the first
			// non-import line after an import; blank lines between import groups do not stop it.
			if (line.startsWith("import ")) {
				// handle import
				String destClass = line.split(" ")[1].replaceFirst(";", "");
				Integer dstpos = classPosMap.get(destClass);
				if (dstpos != null) {
					System.out.println("dependency:" + sourceClass + " on "
							+ line);
					matrix[srcpos][dstpos] = 1;
				}
				if (!leaveLoop) {
					leaveLoop = true;
				}
			} else if (leaveLoop && !line.trim().isEmpty()) {
				break;
			}
		}

	}

	private void handleDirectory(File file) throws IOException {
		for (File f : file.listFiles()) {
			if (f.isFile() && f.getName().endsWith(".java")) {
				handleFile(f);
			} else if (f.isDirectory()) {
				for (File f2 : f.listFiles()) {
					if (f2.isFile() && f2.getName().endsWith(".java")) {
						handleFile(f2);
					} else if (f2.isDirectory()) {
						handleDirectory(f2);
					}
				}
			}
		}
	}

	private String getClassPath(File file) {
		String path = file.getAbsolutePath();
		// get relative path
		path = path.substring(path.indexOf("com/box"));
		// get rid of .java suffix
		path = path.replace(".java", "");
		// replace / by .
		path = path.replace('/', '.');
		return path;
	}
}
