/*
 * Starts the game server from command-line arguments, falling back to port 15000, UDP and no test
 * type for anything not given.
 */
package server;

import server.brickblock.fwimpl.BBServer;
import server.framework.models.AbstractServer;
import server.testmodules.TestModule;

public class BrickBlock
{
	public static void main(String[] args)
	{
		int port = 15000;
		AbstractServer.CommType commType = AbstractServer.CommType.udp;
		TestModule.TestType testType = null;
		
		// Three arguments give port, comm type and test type; with two, the first is the port or,
		// if not numeric, the test type, then the comm type; one gives the test type.
		switch (args.length)
		{
		case 3:
			port = Integer.parseInt(args[0]);
			commType = AbstractServer.CommType.getCommType(args[1].toLowerCase());
			testType = TestModule.TestType.getTestType(args[2].toLowerCase());
			break;
		case 2:
			try
			{
				port = Integer.parseInt(args[0]);
			}
			catch (NumberFormatException e)
			{
				testType = TestModule.TestType.getTestType(args[0].toLowerCase());
			}
			commType = AbstractServer.CommType.getCommType(args[1].toLowerCase());
			break;
		case 1:
			testType = TestModule.TestType.getTestType(args[0].toLowerCase());
			break;
		default:
			break;
		}
		new BBServer(port, commType, testType);
	}
}
