/*
 * Keeps factories indexed three ways so they can be found by class, by class and name, or by name
 * alone. replace files a factory under its exact (class, name) key, under every supertype and
 * interface of its target class with the same name, and in a per-name set. The find methods go
 * through matchOne, which reads only the supertype map and the per-name map. close closes every
 * distinct registered factory and then empties all three maps.
 */
package org.beldevia.jin.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.beldevia.jin.JinException;
import org.beldevia.jin.JinFactoryInterface;
import org.beldevia.jin.JinRepository;

public class JinRepositoryImpl implements JinRepository{
	/**
	 * A null name becomes "", so find(cls), a lookup with a null name and a factory registered
	 * without a name all meet on the same key.
	 */
	private static class IndexKey {
		public final Class<?> clazz;

		public final String name;

		public IndexKey(final Class<?> clazz, final String name){
			this.name = name == null ? "" : name;
			this.clazz = clazz;
		}
		@Override
		public boolean equals(final Object obj){
			if(this == obj){
				return true;
			}else if(obj == null){
				return false;
			}else if(getClass() != obj.getClass()){
				return false;
			}
			final IndexKey other = (IndexKey) obj;
			if(clazz == null){
				if(other.clazz != null){
					return false;
				}
			}else if(!clazz.equals(other.clazz)){
				return false;
			}
			if(name == null){
				if(other.name != null){
					return false;
				}
			}else if(!name.equals(other.name)){
				return false;
			}
			return true;
		}

		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
			return (prime * result) + ((name == null) ? 0 : name.hashCode());
		}

		@Override
		public String toString(){
			return "IndexKey [class=" + clazz + ", name=" + name + "]";
		}
	}

	private final Map<IndexKey, JinFactoryInterface<?>> index = new HashMap<>();

	/**
	 * A later factory whose target shares a supertype with an earlier one overwrites that entry,
	 * so a lookup by a shared interface returns the last one registered. Object is never a key,
	 * because getSuperClasses skips it.
	 */
	private final Map<IndexKey, JinFactoryInterface<?>> indexClassName = new HashMap<>();

	private final Map<String, Set<JinFactoryInterface<?>>> indexName = new HashMap<>();

	@Override
	public Set<JinFactoryInterface<?>> all(){
		return new HashSet<JinFactoryInterface<?>>(index.values());
	}

	@Override
	public void close(){
		for(final JinFactoryInterface<?> jfi : all()){
			jfi.close();
		}
		index.clear();
		indexClassName.clear();
		indexName.clear();
	}

	@Override
	public <T> JinFactoryInterface<T> find(final Class<T> cls) throws JinException{
		return matchOne(cls, "");
	}

	@Override
	public <T> JinFactoryInterface<T> find(final Class<T> cls, final String name) throws JinException{
		return matchOne(cls, name);
	}

	@Override
	public JinFactoryInterface<Object> find(final String name) throws JinException{
		return matchOne(null, name);
	}

	@SuppressWarnings({"unchecked", "unlikely-arg-type"})
	private <T> JinFactoryInterface<T> matchOne(final Class<T> cls, final String name) throws JinException{
		// Name-only lookup fails with JinException when several factories share the name, for
		// example two different classes both registered without a name under "".
		if((name != null) && (cls == null)){
			final Set<JinFactoryInterface<?>> all = indexName.get(name);
			if(all == null){
				return null;
			}else if(all.size() == 1){
				return (JinFactoryInterface<T>) all.iterator().next();
			}
			throw JinException.create("Error. Find more one candidate, class:%s, name:%s", cls, name);
		}else if((name == null) && (cls != null)){
			return (JinFactoryInterface<T>) indexClassName.get(new IndexKey(cls, null));
		}else if((name != null) && (cls != null)){
			return (JinFactoryInterface<T>) indexClassName.get(new IndexKey(cls, name));
		}
		// Reached only when both class and name are null.
		return null;
	}

	@Override
	public <T> JinRepository replace(final JinFactoryInterface<T> jfi) throws JinException{
		final IndexKey indexKey = new IndexKey(jfi.getTargetClass(), jfi.getName());
		final JinFactoryInterface<?> replaced = index.put(indexKey, jfi);
		for(final Class<?> cls : JinReflection.getSuperClasses(indexKey.clazz)){
			indexClassName.put(new IndexKey(cls, indexKey.name), jfi);
		}
		Set<JinFactoryInterface<?>> names = indexName.get(indexKey.name);
		if(names == null){
			names = new HashSet<>();
			indexName.put(indexKey.name, names);
		}
		// Drops the factory previously stored at the same exact key, so the per-name set does not
		// keep a replaced entry.
		names.remove(replaced);
		names.add(jfi);
		return this;
	}
}
