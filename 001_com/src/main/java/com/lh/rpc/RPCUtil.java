package com.lh.rpc;

import com.lh.util.DOM;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 通过XMLDOM格式实现RPC (Remote Procedure Call)调用方式
 *
 * 这个类中的所有函数都是静态的，组织了一些典型xml格式的处理方式
 */
public class RPCUtil {

    /**
     * Wire format names; RPCDispatcher compares them exactly, case included.
     */
    public static final String ROOT_TAG="lh";
    public static final String EXECUTE_TAG="execute";
    public static final String COMMAND_ATTR="command";

    private RPCUtil(){
    }

    /**
     * 生成一个空的RPC调用document对象
     * @return RPC消息文档
     */
    public static Document createMessageDocument(){
        // The result holds only the root element; dispatching it runs nothing.
        Document doc = DOM.createDomDocument();
        Element root = doc.createElement(ROOT_TAG);
        doc.appendChild(root);
        return doc;
    }


    /**
      * 在一节点下加入一条命令，使用默认格式
      * <lh>
      *  <execute command="..."/>
      * </lh>
      * @param parentNode 待加入的节点
      * @param commandName 命令名
      * @return 返回新创建的元素对象
      */

    public static Element addCommandNode(Element parentNode, String commandName){
        // The element is created by the parent's own document so it can be appended; any parent
        // works, not just the root.
        Element  commandNode =parentNode.getOwnerDocument().createElement(EXECUTE_TAG);
        commandNode.setAttribute(COMMAND_ATTR, commandName);
        parentNode.appendChild(commandNode);
        return commandNode ;

    }

    /**
     * 创建一条无参数的命令
     * @param commandName 命令名
     * @return 返回新创建的文档对象
     */
    public static Document createSimpleCommand(String commandName){
        Document doc = createMessageDocument();
        addCommandNode(doc.getDocumentElement(),commandName);
        return doc;
    }

    /**
     * 检查一个元素对象是否是指定的命令
     * @param cmdNode 待检查的元素对象
     * @param cmdName 命令名
     * @return true 如果cmdNode是cmdName命令
     */
    public static boolean checkCommandNode(Element cmdNode,String cmdName){

        boolean res=false;
        // Null elements and elements not named execute give false.
        if(cmdNode==null||!cmdNode.getNodeName().equals(EXECUTE_TAG)){

        }else
        {
            String name=cmdNode.getAttribute(COMMAND_ATTR);
            // cmdName must not be null. A missing attribute reads as an empty string, and the
            // comparison is case-sensitive.
            if(cmdName.equals(name)){
                res=true;
            }
        }
        return res;
    }


}
