package com.lh.rpc;

import com.lh.util.DOM;

import net.sf.cglib.reflect.FastClass;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RPC方式的XMLDOM命令解析器
 *
 * 按照RPCUtil中定义的格式，解析xml对象和dom对象中的命令，并执行相应的操作
 */
public class RPCDispatcher {

    /**
     * Only static entry points; no instances.
     */
    private RPCDispatcher(){
    }

    /**
     * 对传入的xml dom string对象进行解析，对其中的每一个命令调用相应的过程
     *
     * @param executeOn 要在哪个对象上执行命令
     * @param xmlCommand dom string对象
     * @throws Exception 有些过程会返回异常
     */
    public static void execute(Object executeOn, String xmlCommand) throws Exception{
        Document document = DOM.parseXmlString(xmlCommand, false);
        execute(executeOn, document);
    }

    /**
     * 对传入的xml dom document对象进行解析，对其中的每一个命令调用相应的过程
     *
     * @param executeOn 要在哪个对象上执行命令
     * @param doc xml dom document对象
     * @throws Exception 有些过程会返回异常
     */
    public static void execute(Object executeOn, Document doc) throws Exception{
        execute(executeOn, doc.getDocumentElement(), RPCUtil.ROOT_TAG, RPCUtil.EXECUTE_TAG, RPCUtil.COMMAND_ATTR);
    }

    /**
     * 对传入的xml dom element对象进行解析，对其中的每一个命令调用相应的过程
     *
     * @param executeOn 要在哪个对象上执行命令
     * @param element xml dom element对象
     * @throws Exception 有些过程会返回异常
     */
    public static void execute(Object executeOn, Element element) throws Exception{
        execute(executeOn, element, RPCUtil.ROOT_TAG, RPCUtil.EXECUTE_TAG, RPCUtil.COMMAND_ATTR);
    }

    /**
     * Runs only direct children of root named executeNode, in document order. A root with another
     * name is ignored without error. Each command names a method on executeOn that takes one
     * Element and receives its own execute element.
     */
    private static void execute(Object executeOn, Element root, String rootNode, String executeNode, String commandAttr) throws Exception {
        if (root.getNodeName().equals(rootNode)) {
            Class[] parameterTypes = new Class[]{Element.class};
            // Lookup is by name and exact (Element) signature; overloads with other parameter
            // types are not matched.
            FastClass fc = FastClass.create(executeOn.getClass());

            NodeList list = root.getChildNodes();
            // Text and whitespace child nodes fail the name test and are skipped. An exception
            // from one command stops the rest.
            for(int i=0; i<list.getLength(); i++){
                Node childNode = list.item(i);
                if (childNode.getNodeName().equals(executeNode)) {
                    // An execute element without the command attribute throws a
                    // NullPointerException here.
                    String methodName = childNode.getAttributes().getNamedItem(commandAttr).getNodeValue();
                    Object[] args = new Object[]{childNode};
                    int methodIndex = fc.getIndex(methodName, parameterTypes);
                    fc.invoke(methodIndex, executeOn, args);

                }
            }
        }
    }
}
