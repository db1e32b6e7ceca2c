package de.welreren.spooler.spring;

import com.lh.spooler.Spooler;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * 
 * This factory is used to bridge two beans from different spring root contexts.<br>
 * Give a name of a bean to the property <code>name</code>. In the afterProperties method, the
 * root context of the running spooler is looked up, and the bean with this name is taken from it. This way
 * it will be possible to connect a reference from a spring context to a bean inside the spooler root context.
 * 
 */
public class BeanBridgeFactory implements FactoryBean, InitializingBean
{
	
	/**
	 * the context installed inside the spooler
	 */
	private ApplicationContext m_TargetContext;
	
	/**
	 * name of one bean inside target context
	 */
	private String m_Name;

	
	/**
	 * The spooler must already be running when this bean is initialised, because its application
	 * context is read from the running instance.
	 */
	public void afterPropertiesSet() throws Exception
	{
		/*
		 * get context from the running spooler
		 */
		m_TargetContext = Spooler.getSpoolerInstance().getApplicationContext();
	}

	
	/**
	 * The bean is looked up on every call, so its scope follows the spooler context and not this
	 * factory.
	 */
	public Object getObject() throws Exception
	{
		return m_TargetContext.getBean(m_Name);
	}

	
	/**
	 * Type and singleton flag are taken from the target context so that the outer context treats
	 * the bridged bean like the original.
	 */
	public Class getObjectType()
	{
		return m_TargetContext.getType(m_Name);
	}

	
	public boolean isSingleton()
	{
		return m_TargetContext.isSingleton(m_Name);
	}

	public void setName( String aName )
	{
		m_Name = aName;
	}

}
