/*
 * Builds objects from a declarative Spec tree. At construction the factory resolves its target
 * class and optional init and close methods, then turns each Spec node into a runtime node (Arg,
 * Call, Entry, Field, Property) with classes and fields already looked up. createInstance
 * constructs the object from the evaluated arguments, then sets fields, invokes calls and applies
 * properties, in that order. Nested nodes evaluate recursively through Node.getValue. Each node
 * may be a literal, a reference to a named singleton, an array of entries, or a freshly built
 * object with its own fields, calls, properties and entries.
 */
package org.beldevia.jin.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.beldevia.jin.Jin;
import org.beldevia.jin.JinException;

public class JinFactoryConfigurable<T> extends JinFactoryAbstract<T> {
	/**
	 * Constructor or method argument with no state beyond Node; it passes no declared type, so its
	 * class comes only from the spec.
	 */
	private static class Arg extends Node {
		public static List<Arg> create(Collection<Spec.Arg> collection, Jin jin) throws JinException {
			final List<Arg> list = new ArrayList<Arg>(collection.size());
			for (Spec.Arg item : collection) {
				list.add(new Arg(item, jin));
			}
			return list;
		}

		public static Object[] toArray(Collection<Arg> args) throws JinException {
			return toArray(args, null);
		}

		/**
		 * Evaluates arguments in list order; when targets is given, each value is converted to the
		 * matching parameter type with JinReflection.cast, otherwise the raw values are returned.
		 */
		public static Object[] toArray(Collection<Arg> args, Class<?>[] targets) throws JinException {
			Object[] array = new Object[args.size()];
			int i = 0;
			for (Arg arg : args) {
				array[i++] = arg.getValue();
			}
			return (targets == null) ? array : JinReflection.cast(array, targets);
		}

		/**
		 * Types used for method lookup, one per argument; an argument with no class, ref or array
		 * flag reports String, so a plain literal matches a String parameter.
		 */
		public static Class<?>[] toTypes(Collection<Arg> args) throws JinException {
			Class<?>[] types = new Class<?>[args.size()];
			int i = 0;
			for (Arg arg : args) {
				types[i++] = arg.getValueType();
			}
			return types;
		}

		public Arg(Spec.Arg spec, Jin jin) throws JinException {
			super(spec, null, jin);
		}
	}

	/**
	 * Invokes a named method on an instance; the Method is looked up on first invoke and cached,
	 * while the parameters are rebuilt on every invoke.
	 */
	private static class Call extends Node {
		public static void apply(Collection<Call> calls, Object instance) throws JinException {
			for (Call call : calls) {
				call.invoke(instance);
			}
		}

		public static List<Call> create(Collection<Spec.Call> collection, Class<?> target, Jin jin) throws JinException {
			final List<Call> list = new ArrayList<Call>(collection.size());
			for (Spec.Call item : collection) {
				list.add(new Call(item, target, jin));
			}
			return list;
		}

		private final String name;
		private final Class<?> targetClass;

		private Method invokeMethod;
		private Class<?>[] invokeTypes;

		public Call(Spec.Call spec, Class<?> target, Jin jin) throws JinException {
			super(spec, null, jin);
			// A null or empty method name is rejected when the factory is built rather than when
			// the call first runs.
			if ((spec.name == null) || (spec.name.isEmpty())) throw JinException.create("Method name can't be empty");
			name = spec.name;
			targetClass = target;
		}

		/**
		 * Looks the method up once on targetClass with the types from getInvokeTypes; a miss
		 * throws with the name, class and types in the message.
		 */
		private Method getInvokeMethod() throws JinException {
			if (invokeMethod == null) {

				Class<?>[] types = getInvokeTypes();

				Method method = JinReflection.findMethod(targetClass, name, types);
				if (method == null) throw JinException.create("Method %s, not found in class:%s, with types:%s", name, targetClass, Arrays.toString(types));

				invokeMethod = method;
			}
			return invokeMethod;
		}

		/**
		 * Three shapes, matching getInvokeTypes case for case: no parameters when the node carries
		 * nothing; one parameter equal to the node's own value when there are no args but a value,
		 * ref, class or array; otherwise one parameter per Arg. For example, a call with value "5"
		 * and no class gives params {"5"} and types {String.class}.
		 */
		private Object[] getInvokeParams() throws JinException {
			return isNoArgs() ? new Object[] {} : (args.isEmpty() ? new Object[] { getValue() } : Arg.toArray(args));
		}

		private Class<?>[] getInvokeTypes() throws JinException {
			if (invokeTypes == null) {
				invokeTypes = isNoArgs() ? new Class<?>[] {} : (args.isEmpty() ? new Class<?>[] { getValueType() } : Arg.toTypes(args));
			}
			return invokeTypes;
		}

		/**
		 * Nested values are rebuilt on each invoke and then cast to the resolved method's declared
		 * parameter types; any failure, including an exception thrown by the invoked method, is
		 * wrapped in JinException.
		 */
		public void invoke(Object instance) throws JinException {

			Method method = getInvokeMethod();

			try {
				Object[] params = getInvokeParams();
				params = JinReflection.cast(params, method.getParameterTypes());
				// Allows private and protected methods to be invoked.
				method.setAccessible(true);
				method.invoke(instance, params);
			} catch (Throwable e) {
				throw JinException.create(e);
			}
		}

		/**
		 * True only when the node carries nothing that could become a value, so the method is
		 * looked up and called with no parameters.
		 */
		private boolean isNoArgs() {
			return args.isEmpty() && (!array) && (value == null) && (ref == null) && (clazz == null);
		}
	}

	/**
	 * Element of an array, collection or map; key is used only when the owning instance is a Map.
	 */
	private static class Entry extends Node {
		/**
		 * Instances that are neither a Collection nor a Map receive no entries; for a Map, the raw
		 * string key is used unchanged and only the value is cast to target.
		 */
		public static void apply(Collection<Entry> collection, Object instance, Class<?> target) throws JinException {
			if (instance instanceof Collection) {
				Collection<Object> collectionInstance = (Collection<Object>) instance;
				for (Entry entry : collection) {
					Object value = entry.getValue();
					collectionInstance.add(JinReflection.cast(value, target));
				}
			} else if (instance instanceof Map) {
				Map<Object, Object> mapInstance = (Map<Object, Object>) instance;
				for (Entry entry : collection) {
					Object value = entry.getValue();
					mapInstance.put(entry.key, JinReflection.cast(value, target));
				}
			}
		}

		public static List<Entry> create(Collection<Spec.Entry> collection, Jin jin) throws JinException {
			final List<Entry> list = new ArrayList<Entry>(collection.size());
			for (Spec.Entry item : collection) {
				list.add(new Entry(item, jin));
			}
			return list;
		}

		/**
		 * Creates an array of component type target with one slot per entry, filled in entry
		 * order.
		 */
		public static Object toArray(Collection<Entry> entries, Class<?> target) throws JinException {

			Object array = JinReflection.createArray(target, entries.size());

			int i = 0;
			for (Entry entry : entries) {
				Object value = entry.getValue();
				Array.set(array, i++, JinReflection.cast(value, target));
			}
			return array;
		}

		private final String key;

		public Entry(Spec.Entry spec, Jin jin) throws JinException {
			super(spec, null, jin);
			key = spec.key;
		}
	}

	/**
	 * Sets a field of the target class directly, without a setter; the field is looked up and made
	 * accessible once, in the constructor.
	 */
	private static class Field extends Node {
		/**
		 * Stops at the first failing field; fields set before it stay set on the instance.
		 */
		public static void apply(Collection<Field> fields, Object instance) throws JinException {
			try {
				for (Field field : fields) {
					field.applyValue(instance);
				}
			} catch (Throwable e) {
				throw JinException.create(e);
			}
		}

		public static List<Field> create(Collection<Spec.Field> collection, Class<?> target, Jin jin) throws JinException {
			final List<Field> list = new ArrayList<Field>(collection.size());
			for (Spec.Field item : collection) {
				list.add(new Field(item, target, jin));
			}
			return list;
		}

		private final java.lang.reflect.Field field;

		/**
		 * The declared type of the named field, or null when there is none. The constructor reports
		 * a missing field itself.
		 */
		private static Class<?> declaredType(Class<?> target, String name) {
			try {
				return target.getDeclaredField(name).getType();
			} catch (Throwable e) {
				return null;
			}
		}

		public Field(Spec.Field spec, Class<?> target, Jin jin) throws JinException {
			// The field's declared type is passed on, so a field spec without targetClass still
			// builds a value of the field's type.
			super(spec, declaredType(target, spec.name), jin);
			try {
				// getDeclaredField finds only fields declared on target itself, not inherited
				// ones; a missing field fails here.
				field = target.getDeclaredField(spec.name);
				field.setAccessible(true);
				// Fills clazz from the field type when Node left it null, as it does for an array
				// spec.
				clazz = clazz == null ? field.getType() : clazz;
			} catch (Throwable e) {
				throw JinException.create(e);
			}
		}

		public void applyValue(Object instance) throws JinException {
			try {
				field.set(instance, getValue());
			} catch (Throwable e) {
				throw JinException.create(e);
			}
		}
	}

	/**
	 * Base for all runtime nodes: holds the resolved class, the literal value, the ref name, the
	 * array flag and componentType, plus child nodes built recursively from the spec.
	 */
	private static abstract class Node {

		/**
		 * Not final because Field assigns it after the super constructor returns.
		 */
		protected Class<?> clazz;
		protected final Object value;
		protected final boolean array;
		protected final String ref;
		protected final Class<?> componentType;

		protected final List<Arg> args;
		protected final List<Entry> entries;
		protected final List<Field> fields;
		protected final List<Call> calls;
		protected final List<Property> properties;

		protected final Jin jin;

		/**
		 * declared is the class used when the spec names none, such as the declared type of a
		 * field.
		 */
		public Node(Spec.Node spec, Class<?> declared, Jin jin) throws JinException {

			this.jin = jin;

			// The special targetClass marks an array node; its elements take their class from
			// componentType and clazz stays null.
			if (Spec.ARRAY_CLASS.equals(spec.targetClass)) {
				clazz = null;
				array = true;
			} else {
				clazz = spec.targetClass == null ? declared : jin.classLoader().getClass(spec.targetClass);
				array = false;
			}

			value = spec.value;
			ref = spec.ref;
			componentType = spec.componentType == null ? null : jin.classLoader().getClass(spec.componentType);

			// Children are built eagerly, so an unknown class or field anywhere in the tree fails
			// when the factory is created.
			args = Arg.create(spec.args, jin);
			// Nested calls, fields and properties are resolved against this node's class. A node
			// with neither a class nor a declared type that lists fields fails here.
			calls = Call.create(spec.calls, clazz, jin);
			fields = Field.create(spec.fields, clazz, jin);
			entries = Entry.create(spec.entries, jin);
			properties = Property.create(spec.properties, clazz, jin);
		}

		/**
		 * Precedence: void class, array, ref, literal value, constructed object, then a single
		 * argument. For example, a node with class Integer and value "42" returns
		 * JinReflection.cast("42", Integer.class) and never constructs anything. A ref with a
		 * class asks for the singleton by class and name; without a class, by name alone.
		 */
		protected Object getValue() throws JinException {

			// A void type yields no value
			if (clazz == Void.TYPE) return null;

			try {
				if (array) return Entry.toArray(entries, componentType);
				if (ref != null) return clazz == null ? jin.singleton(ref) : jin.singleton(clazz, ref);
				if (value != null) return JinReflection.cast(value, clazz);
				if (clazz != null) {
					// The object is built with the evaluated args, then configured in the same
					// order as createInstance, with entries last, cast to componentType.
					Object instance = JinReflection.createObject(clazz, Arg.toArray(args));
					Field.apply(fields, instance);
					Call.apply(calls, instance);
					Property.apply(properties, instance);
					Entry.apply(entries, instance, componentType);
					return instance;
				}

				// Without a class, a single argument is taken as the value
				return args.size() != 1 ? null : JinReflection.cast(args.get(0).getValue(), clazz);

			} catch (Throwable e) {
				throw JinException.create(e);
			}
		}

		/**
		 * Reports the type used for method lookup without building anything. The order is: the
		 * explicit class, then the target class of the referenced factory, then the class of an
		 * empty array of componentType, and otherwise String.
		 */
		protected Class<?> getValueType() throws JinException {
			if (clazz != null) return clazz;
			if (ref != null) return jin.factory(ref).getTargetClass();
			if (array) return JinReflection.createArray(componentType, 0).getClass();
			return clazz == Void.TYPE ? null : String.class;
		}
	}

	/**
	 * Sets a named property through a setter when the target class has one, otherwise through a
	 * field of that name; the choice is fixed at build time.
	 */
	private static class Property extends Node {
		/**
		 * All field-backed properties are applied before any setter-backed ones, regardless of
		 * their order in the list.
		 */
		public static void apply(Collection<Property> properties, Object instance) throws JinException {
			List<Field> fields = new ArrayList<Field>();
			List<Call> calls = new ArrayList<Call>();

			for (Property property : properties) {
				if (property.field != null) {
					fields.add(property.field);
				} else if (property.call != null) {
					calls.add(property.call);
				}
			}

			Field.apply(fields, instance);
			Call.apply(calls, instance);
		}

		public static List<Property> create(Collection<Spec.Property> collection, Class<?> target, Jin jin) throws JinException {
			final List<Property> list = new ArrayList<Property>(collection.size());
			for (Spec.Property item : collection) {
				list.add(new Property(item, target, jin));
			}
			return list;
		}

		private final Call call;
		private final Field field;

		public Property(Spec.Property spec, Class<?> target, Jin jin) throws JinException {
			super(spec, Field.declaredType(target, spec.name), jin);
			// The setter name is "set" plus the name with its first letter upper-cased, so "port"
			// becomes "setPort".
			final String methodName = "set" + spec.name.substring(0, 1).toUpperCase() + spec.name.substring(1);
			if (JinReflection.setterContains(target, methodName)) {
				// The property spec is copied into a Call spec, so the setter receives the
				// property's value, or its args, as its parameters.
				Spec.Call call = new Spec.Call();
				call.args = spec.args;
				call.calls = spec.calls;
				call.targetClass = spec.targetClass;
				call.componentType = spec.componentType;
				call.entries = spec.entries;
				call.fields = spec.fields;
				call.name = methodName;
				call.properties = spec.properties;
				call.ref = spec.ref;
				call.value = spec.value;
				this.call = new Call(call, target, jin);
				this.field = null;
			} else {
				Spec.Field field = new Spec.Field();
				field.args = spec.args;
				field.calls = spec.calls;
				field.targetClass = spec.targetClass;
				field.componentType = spec.componentType;
				field.entries = spec.entries;
				field.fields = spec.fields;
				field.name = spec.name;
				field.properties = spec.properties;
				field.ref = spec.ref;
				field.value = spec.value;
				this.call = null;
				this.field = new Field(field, target, jin);
			}
		}
	}

	public static class Spec {
		/**
		 * targetClass value that marks a node as an array instead of naming a class.
		 */
		public static final String ARRAY_CLASS = "array";

		public static class Arg extends Node {}

		public static class Call extends Node {
			public String name;
		}

		public static class Entry extends Node {
			public String key;
		}

		public static class Field extends Node {
			public String name;
		}

		public static abstract class Node {
			/**
			 * Every list defaults to empty, so nodes iterate over them without null checks.
			 */
			public List<Arg> args = new ArrayList<Arg>();
			public List<Entry> entries = new ArrayList<Entry>();
			public List<Field> fields = new ArrayList<Field>();
			public List<Call> calls = new ArrayList<Call>();
			public List<Property> properties = new ArrayList<Property>();
			public String targetClass = null;
			public Object value = null;
			public String ref = null;
			public String componentType = null;
		}

		public static class Property extends Node {
			public String name;
		}

		public String targetClass = null;

		public String name = "";

		/**
		 * Passed to the base factory as its lazy flag; JinImpl builds the singleton at
		 * registration when it is false.
		 */
		public boolean lazy = true;

		/**
		 * Names of methods declared on the target class itself and taking no arguments.
		 */
		public String init = null;
		public String close = null;

		public List<Arg> args = new ArrayList<Arg>();
		public List<Field> fields = new ArrayList<Field>();
		public List<Call> calls = new ArrayList<Call>();
		public List<Property> properties = new ArrayList<Property>();
	}

	/**
	 * Resolves targetClass through the Jin's class loader; a null name becomes the empty name, and
	 * any failure is wrapped in JinException.
	 */
	public static <T> JinFactoryConfigurable<T> create(Jin jin, Spec spec) throws JinException {
		try {
			Class<T> target = (Class<T>) (spec.targetClass == null ? null : jin.classLoader().getClass(spec.targetClass));
			String name = spec.name == null ? "" : spec.name;
			return new JinFactoryConfigurable<T>(jin, target, name, spec.lazy, spec);
		} catch (Throwable e) {
			throw JinException.create(e);
		}
	}

	private final List<Arg> args;

	private final List<Field> fields;

	private final List<Call> calls;

	private final List<Property> properties;

	private JinFactoryConfigurable(Jin jin, Class<T> targetClass, String name, boolean lazy, Spec spec) throws JinException {
		super(jin, targetClass, name, lazy);
		try {
			if (spec.init != null) {
				// The looked-up init and close methods are stored in initMethod and closeMethod,
				// which are not declared in this class.
				initMethod = this.targetClass.getDeclaredMethod(spec.init);
				initMethod.setAccessible(true);
			}
			if (spec.close != null) {
				closeMethod = this.targetClass.getDeclaredMethod(spec.close);
				closeMethod.setAccessible(true);
			}

			// Args are resolved without a class; calls, fields and properties are resolved against
			// the target class.
			args = Arg.create(spec.args, jin);
			calls = Call.create(spec.calls, targetClass, jin);
			fields = Field.create(spec.fields, targetClass, jin);
			properties = Property.create(spec.properties, targetClass, jin);
		} catch (Throwable e) {
			throw JinException.create(e);
		}
	}

	@Override
	protected T createInstance() throws JinException {
		// The top-level object is built through the class loader's createInstance, while nested
		// nodes use JinReflection.createObject; fields, calls and properties then follow in that
		// order.
		T instance = jin.classLoader().createInstance(targetClass, Arg.toArray(args));
		Field.apply(fields, instance);
		Call.apply(calls, instance);
		Property.apply(properties, instance);
		return instance;
	}
}
