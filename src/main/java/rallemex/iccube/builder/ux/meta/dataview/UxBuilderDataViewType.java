/*
 * Wraps one data view definition class so it can be matched by name and instantiated reflectively
 * through its no-argument constructor.
 */
package rallemex.iccube.builder.ux.meta.dataview;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class UxBuilderDataViewType
{
	private final Class< ? extends IOlapBuilderDataViewDef > clazz;
	
	public UxBuilderDataViewType( Class< ? extends IOlapBuilderDataViewDef > clazz )
	{
		this.clazz = clazz;
	}
	
	public String getSimpleClassName()
	{
		return clazz.getSimpleName();
	}
	
	/**
	 * Accepts either the fully qualified or the simple name, so for a class a.b.Foo both "a.b.Foo"
	 * and "Foo" match; a null argument throws NullPointerException because equals is called on it.
	 */
	public boolean isOf( String classNameOrSimpleClassName )
	{
		return classNameOrSimpleClassName.equals( clazz.getName() ) || 
				classNameOrSimpleClassName.equals( clazz.getSimpleName() );
	}

	public IOlapBuilderDataViewDef newInstance()
	throws 
			NoSuchMethodException,
			InvocationTargetException, 
			InstantiationException, 
			IllegalAccessException
	{
		final Constructor< ? extends IOlapBuilderDataViewDef > constructor = clazz.getDeclaredConstructor(); 
		// Lets a private or package-private no-argument constructor be used; without it such a
		// constructor would make newInstance throw IllegalAccessException.
		constructor.setAccessible( true );
		final IOlapBuilderDataViewDef view = constructor.newInstance();
		return view;
	}

	@Override
	public String toString()
	{
		return clazz.getSimpleName();
	}

}
