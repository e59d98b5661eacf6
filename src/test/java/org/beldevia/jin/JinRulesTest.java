/*
 * Tests the rules below the container: how JinReflection converts values, how it picks a
 * constructor or method among overloads, and how JinRepositoryImpl finds a factory by supertype or
 * by name and refuses an ambiguous lookup.
 */
package org.beldevia.jin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.beldevia.jin.impl.JinFactoryConstant;
import org.beldevia.jin.impl.JinReflection;
import org.beldevia.jin.impl.JinRepositoryImpl;
import org.junit.jupiter.api.Test;

class JinRulesTest {
	public enum Mode {
		ON
	}

	/**
	 * Choice has overloads of different arity and one private constructor, so each test input
	 * selects exactly one of them.
	 */
	public static class Choice {
		public final String chosen;

		public Choice(String value) {
			chosen = "string";
		}

		public Choice(int value) {
			chosen = "int";
		}

		public Choice(long value, boolean flag) {
			chosen = "long,boolean";
		}

		private Choice(boolean value) {
			chosen = "boolean";
		}

		public void set(Integer value) {
		}

		public void set(String value) {
		}
	}

	@Test
	void castConvertsStringsAndRejectsTheImpossible() {
		assertEquals(42, JinReflection.cast("42", int.class));
		assertEquals(2.5, JinReflection.cast("2.5", Double.class));
		assertEquals(7L, JinReflection.cast(7, long.class));
		// "ON" gives true while "yes" gives false, and null gives the primitive default 0.
		assertEquals(true, JinReflection.cast("ON", boolean.class));
		assertEquals(false, JinReflection.cast("yes", boolean.class));
		assertEquals(0, JinReflection.cast(null, int.class));
		assertEquals(Mode.ON, JinReflection.cast("ON", Mode.class));
		UUID uuid = UUID.randomUUID();
		assertEquals(uuid, JinReflection.cast(uuid.toString(), UUID.class));
		assertThrows(JinException.class, () -> JinReflection.cast(new Object(), Integer.class));
		// A mismatch between the number of values and the number of target types throws.
		assertThrows(JinException.class, () -> JinReflection.cast(new Object[]{"1"}, new Class<?>[]{int.class, int.class}));
	}

	@Test
	void choosesConstructorAndMethodByCastDistance() throws Exception {
		assertEquals("string", JinReflection.createObject(Choice.class, new Object[]{"5"}).chosen);
		assertEquals("int", JinReflection.createObject(Choice.class, new Object[]{5}).chosen);
		// Two strings reach the only two-argument constructor, converted to long and boolean.
		assertEquals("long,boolean", JinReflection.createObject(Choice.class, new Object[]{"5", "true"}).chosen);
		// A private constructor is still a candidate.
		assertEquals("boolean", JinReflection.createObject(Choice.class, new Object[]{true}).chosen);
		assertThrows(JinException.class, () -> JinReflection.createObject(Choice.class, new Object[]{1, 2, 3}));

		// An int argument is matched to set(Integer), and with no two-argument set, findMethod
		// returns null rather than throwing.
		assertEquals(Choice.class.getMethod("set", Integer.class), JinReflection.findMethod(Choice.class, "set", new Class<?>[]{int.class}));
		assertEquals(Choice.class.getMethod("set", String.class), JinReflection.findMethod(Choice.class, "set", new Class<?>[]{String.class}));
		assertNull(JinReflection.findMethod(Choice.class, "set", new Class<?>[]{int.class, int.class}));
	}

	@Test
	void repositoryFindsBySupertypeAndByNameAndRefusesTwoCandidates() {
		JinRepository repository = new JinRepositoryImpl();
		JinFactoryConstant<ArrayList<String>> list = new JinFactoryConstant<>(new ArrayList<>());
		repository.replace(list);
		assertSame(list, repository.find(List.class));
		// An empty name matches the unnamed list constant.
		assertSame(list, repository.find(ArrayList.class, ""));
		assertNull(repository.find(String.class));
		assertNull(repository.find("unknown"));

		repository.replace(new JinFactoryConstant<>("text"));
		// Two unnamed factories now exist, so the empty name has two candidates and the lookup
		// throws.
		assertThrows(JinException.class, () -> repository.find(""));
	}
}
